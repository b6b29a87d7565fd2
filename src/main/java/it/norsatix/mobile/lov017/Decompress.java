package it.norsatix.mobile.lov017;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class Decompress
{
	private String location;
	private String zipFile;
	
	public Decompress(String zipFile, String location)
	{
		this.zipFile=zipFile;
		this.location=location;
		
		// The destination folder is created here, so it already exists before unzip runs.
		dirChecker("");
	}
	
	//Decompress zip file: a missing or broken archive, or a failed write, throws
	public void unzip() throws IOException
	{
		try (FileInputStream fin = new FileInputStream(zipFile); ZipInputStream zin = new ZipInputStream(fin))
		{
			ZipEntry ze = null;
			
			
			while ((ze = zin.getNextEntry()) != null) 
			{
				// Entries whose path resolves outside location, such as "../x", are skipped, so
				// nothing is written beyond the destination folder.
				if(!isInsideLocation(ze.getName()))
				{
					zin.closeEntry();
					continue;
				}
				if(ze.isDirectory())
				{
					dirChecker(ze.getName());
				}
				else
				{
					try (FileOutputStream fout = new FileOutputStream(new File(location, ze.getName())))
					{
						byte[] buffer=new byte[4096];
						int size;
					
						while ((size = zin.read(buffer)) > 0) 
						{
							fout.write(buffer, 0, size);
						}
					}
					zin.closeEntry();
				}
			}
		}
	}
	
	//Check that an entry name resolves to a path within the destination folder
	private boolean isInsideLocation(String name) throws IOException {
		String base=new File(location, "").getCanonicalPath();
		String target=new File(location, name).getCanonicalPath();
		// The separator is appended so that a base of "/a/out" does not accept "/a/outside/f" as
		// being inside it.
		String prefix=base.endsWith(File.separator) ? base : base+File.separator;
		return target.equals(base) || target.startsWith(prefix);
	}
	
	//Check folder exists: if not exists create it
	private void dirChecker(String dir) {
		// The path is joined without a separator, so location needs a trailing separator for
		// directory entries to be created inside it.
		File f=new File(location+dir);
		if(!f.isDirectory()){
			f.mkdirs();
		}
	}
}
