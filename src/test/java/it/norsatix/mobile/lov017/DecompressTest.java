/*
 * Checks that Decompress.unzip extracts a zip's entries under its target folder and writes none
 * whose path climbs out of it. The test builds a zip in a JUnit temporary folder holding plain
 * files, a directory entry and two entries with '..' segments. It unzips the zip into an 'out'
 * subfolder, reads the plain files back, and checks that nothing appeared beside 'out'.
 */
package it.norsatix.mobile.lov017;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The unzip of the driver download (DownloaderAsync unzips into the Tmp folder). */
public class DecompressTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void unzipsIntoItsFolderOnly() throws Exception {
        File zip = tmp.newFile("driver.zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            entry(out, "drv_mod.txt", "model");
            // A bare directory entry, ending in '/', is written before the file inside it, and
            // that file must still land in out/img.
            out.putNextEntry(new ZipEntry("img/"));
            out.closeEntry();
            entry(out, "img/0x5a0307.gif", "GIF");
            // Two escaping names: one climbs straight up, and the other enters img and then climbs
            // two levels, so it would resolve to the temporary root beside out.
            entry(out, "../evil.txt", "outside");
            entry(out, "img/../../out-evil.txt", "outside");
            entry(out, "drv_com.txt", "commands");
        }
        // The test never creates out, so the unzip itself must create it for the reads below to
        // succeed.
        File location = new File(tmp.getRoot(), "out");

        // The location is passed as a path string that ends in the separator, not as a File.
        new Decompress(zip.getPath(), location.getPath() + File.separator).unzip();

        assertArrayEquals(bytes("model"), Files.readAllBytes(new File(location, "drv_mod.txt").toPath()));
        assertArrayEquals(bytes("GIF"), Files.readAllBytes(new File(location, "img/0x5a0307.gif").toPath()));
        // the entries after the skipped ones are still unzipped
        assertArrayEquals(bytes("commands"), Files.readAllBytes(new File(location, "drv_com.txt").toPath()));
        // The temporary root is checked, not out, because that is where both escaping names would
        // resolve.
        assertFalse(new File(tmp.getRoot(), "evil.txt").exists());
        assertFalse(new File(tmp.getRoot(), "out-evil.txt").exists());
    }

    private static void entry(ZipOutputStream out, String name, String text) throws Exception {
        out.putNextEntry(new ZipEntry(name));
        out.write(bytes(text));
        out.closeEntry();
    }

    private static byte[] bytes(String text) {
        return text.getBytes(StandardCharsets.UTF_8);
    }
}
