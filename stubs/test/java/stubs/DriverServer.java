/*
 * Stands in for the vendor's driver-download web service: an HTTP server on 127.0.0.1 (the JDK's
 * com.sun.net.httpserver) that answers every GET with a zip built then from the stand-in driver
 * files (stubs/driver/): each .txt as "drv_<name>" (DownloaderAsync keeps the part after the "_"),
 * every other file (the device image) as it is.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class DriverServer implements Closeable {

    private static final String PREFIX = "drv";

    private final File driverDir;
    private HttpServer server;

    public DriverServer(File driverDir) {
        this.driverDir = driverDir;
    }

    /** Starts on 127.0.0.1 at a free port. */
    public void start() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByAddress(new byte[]{127, 0, 0, 1}), 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** A URL for the download preferences (any path is answered the same). */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/drivers.zip?v=1";
    }

    /** The zip as the server sends it. */
    private byte[] zip() throws IOException {
        File[] files = driverDir.listFiles(File::isFile);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (File file : files) {
                String name = file.getName();
                zip.putNextEntry(new ZipEntry(name.toLowerCase().endsWith(".txt") ? PREFIX + "_" + name : name));
                zip.write(Files.readAllBytes(file.toPath()));
                zip.closeEntry();
            }
        }
        return bytes.toByteArray();
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            byte[] body = zip();
            exchange.getResponseHeaders().set("Content-Type", "application/zip");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        } finally {
            exchange.close();
        }
    }

    @Override
    public void close() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }
}
