/*
 * Downloads a zip archive from the first reachable of the given URLs into the temporary folder,
 * unzips it there, copies the extracted text files into the driver folder and the GIF files into
 * the images folder, then empties the temporary folder. onPreExecute opens a progress dialog on
 * the activity. doInBackground publishes one message per step, and onProgressUpdate writes each
 * message into that dialog. onPostExecute picks the closing dialog from the result field, which
 * doInBackground sets to SUCCESS after a complete download and back to UNKNOWN on any exception.
 */
package it.norsatix.mobile.lov017.thread;

import android.os.AsyncTask;
import android.util.Log;

import it.norsatix.mobile.lov017.Constants;
import it.norsatix.mobile.lov017.Decompress;
import it.norsatix.mobile.lov017.R;
import it.norsatix.mobile.lov017.Utils;
import it.norsatix.mobile.lov017.activity.MainActivity;
import it.norsatix.mobile.lov017.entity.GifFileFilter;
import it.norsatix.mobile.lov017.entity.TextFileFilter;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.URL;

public class DownloaderAsync extends AsyncTask<URL, String, Void> {
    /**
     * Held weakly so the task does not keep the activity alive; each get() here assumes the
     * activity still exists, and in doInBackground a missing one ends the run as a failure.
     */
    private WeakReference<MainActivity> activityReference;

    private String driverFolder;
	private String tmpFolder;
	private String imagesFolder;

    /**
     * Read by onPostExecute; it starts as UNKNOWN, so a run that stops before the download
     * finishes reports failure.
     */
    private Constants.DOWNLOAD_DRIVER_RESULT result = Constants.DOWNLOAD_DRIVER_RESULT.UNKNOWN;

	public DownloaderAsync(MainActivity mainActivity, String driverFolder, String tmpFolder, String imagesFolder) {
        activityReference = new WeakReference<>(mainActivity);
        this.driverFolder = driverFolder;
		this.tmpFolder = tmpFolder;
		this.imagesFolder = imagesFolder;
	}

	@Override
	protected void onPreExecute() {
        try {
            super.onPreExecute();
            activityReference.get().showGenericDialog(Constants.DIALOG_DOWNLOD_DRIVER_PROGRESS);
        } catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected Void doInBackground(URL... params) {
		try {
			String driverZipPath = "";
			boolean isConnected = false;

			File localTmpFolder = new File(tmpFolder);

			// Only doInBackground assigns result, so on a freshly created task this is UNKNOWN and
			// the download steps run.
			if (result != Constants.DOWNLOAD_DRIVER_RESULT.SUCCESS) {
				// PULIZIA DELLA CARTELLA TEMPORANEA
				publishProgress(activityReference.get().getString(R.string.da_step1));
				File[] driverParts = localTmpFolder.listFiles();
				if (driverParts != null) {
					for (File driverPart : driverParts) {
						driverPart.delete();
					}
				}

				publishProgress(activityReference.get().getString(R.string.da_step2));
				// CONNETTITI AL SITO E INIZIA IL DOWNLOAD
				// Cerca il primo URL raggiungibile; se nessuno risponde resta l'ultimo provato
				int index = 0;
				URL url;
				// Each URL is probed by opening and closing a stream, and the loop stops at the
				// first that opens: with three URLs where only the second answers, url ends as
				// params[1]. An empty params array throws at params[0], and the outer catch turns
				// that into a failed result.
				do {
					url = params[index];
					try {
						InputStream is = url.openConnection().getInputStream();
						BufferedInputStream bis = new BufferedInputStream(is);
						bis.close();
						is.close();
						
						isConnected = true;
					} catch (Exception ex) {
						Log.e("com.example.devicetool", ex.getMessage(), ex);
						isConnected = false;
					};

					if (isConnected) {
						break;
					}
					index++;
				} while (index < params.length);

				// SALVA UN FILE TEMPORANEO
				publishProgress(activityReference.get().getString(R.string.da_step3));
				// The archive always goes to driver.zip inside tmpFolder, and any earlier copy is
				// removed first.
				driverZipPath = new File(tmpFolder, "driver.zip").getAbsolutePath();

				File driverZip = new File(driverZipPath);
				if (driverZip.exists()) {
					driverZip.delete();
				}

				int len1 = 0;
				byte[] buff = new byte[1024];

				// A second connection to the chosen URL streams the body into the file in
				// 1024-byte chunks; if this connection fails, the exception skips the SUCCESS
				// assignment below.
				try (InputStream is = url.openConnection().getInputStream();
					 BufferedInputStream bis = new BufferedInputStream(is);
					 FileOutputStream fos = new FileOutputStream(driverZipPath)) {

					while ((len1 = bis.read(buff)) != -1) {
						fos.write(buff, 0, len1);
					}

					fos.flush();
				}

				publishProgress(activityReference.get().getString(R.string.da_step4));
				result = Constants.DOWNLOAD_DRIVER_RESULT.SUCCESS;
			}

			// UNZIP DEL FILE SCARICATO
			publishProgress(activityReference.get().getString(R.string.da_step5));
			// Extraction targets the same tmpFolder that holds the zip, so the listings below see
			// the extracted files.
			Decompress d = new Decompress(driverZipPath, tmpFolder);
			d.unzip();

			// ELIMINA IL FILE TEMPORANEO
			File driverZip = new File(driverZipPath);
			if (driverZip.exists()) {
				driverZip.delete();
			}

			// RINOMINA I FILE
			publishProgress(activityReference.get().getString(R.string.da_step6));

			File[] tmpTexts = localTmpFolder.listFiles(new TextFileFilter());
			if (tmpTexts != null) {
				for (File f : tmpTexts) {
					// The part after the first underscore becomes the target name, e.g.
					// "v2_driver.txt" is copied as "driver.txt"; a name with no underscore throws
					// and ends the run as a failure.
					String[] names = f.getName().split("_");

					Utils.copyFile(f, new File(driverFolder, names[1]));
				}
			}

			// COPIA LE GIF DAL FOLDER TEMPORANEO A QUELLO DELLE LABEL
			publishProgress(activityReference.get().getString(R.string.da_step7));
			File[] tmpGifs = localTmpFolder.listFiles(new GifFileFilter());
			if (tmpGifs != null) {
				for (File f : tmpGifs) {
					// GIF names are lower-cased in the images folder, so "Logo.GIF" is stored as
					// "logo.gif".
					Utils.copyFile(f, new File(imagesFolder, f.getName().toLowerCase()));
				}
			}

			// ELIMINA I FILE ALL'INTERNO DEL FOLDER TEMPORANEO
			String[] children = localTmpFolder.list();
			// Entries are deleted by name; File.delete removes only files and empty directories,
			// so a non-empty subfolder stays.
			for (String child : children) {
				new File(localTmpFolder, child).delete();
			}

			publishProgress(activityReference.get().getString(R.string.da_step8));
		} catch (Exception e) {
			// A failure after the download (unzip, copy) is a failure too.
			result = Constants.DOWNLOAD_DRIVER_RESULT.UNKNOWN;
			e.printStackTrace();
		}

		return null;
	}

	@Override
    protected void onProgressUpdate(String... values) {
        // Only the first value is shown; every publishProgress call in this task passes a single
        // string.
        activityReference.get().setDialogMessage(values[0]);
    }

	@Override
	protected void onPostExecute(Void res) {
		// COMUNICA L'ESITO DELL'OPERAZIONE
		try {
            // Any value other than SUCCESS or VERSION_UPDATED, UNKNOWN included, shows the failure
            // dialog; exceptions here, such as a released activity, are swallowed.
            switch(result) {
			case SUCCESS:
				activityReference.get().showGenericDialog(Constants.DIALOG_DOWNLOD_DRIVER_PROGRESS_SUCCESS);
				break;
			case VERSION_UPDATED:
                activityReference.get().showGenericDialog(Constants.DIALOG_DOWNLOD_DRIVER_PROGRESS_ALREADY_UPDATED);
				break;
			default:
                activityReference.get().showGenericDialog(Constants.DIALOG_DOWNLOD_DRIVER_PROGRESS_FAILED);
				break;
			}
		} catch (Exception e) {
		}
	}
}
