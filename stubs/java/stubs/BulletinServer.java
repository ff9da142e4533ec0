// Stand-in for the bulletin server www.cfd.calabria.it, which can't be reached here: a small HTTP
// file server on loopback that answers each request with the file of the given folder at the
// request's path (404 if there is none). It points the JVM's proxy setting at itself, so the app's
// own http://www.cfd.calabria.it/... URLs reach it unchanged. stubs/bulletin holds the bulletin.
package stubs;

import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

public class BulletinServer {

    public static final Path BULLETIN = Paths.get("stubs", "bulletin");

    private final HttpServer server;

    private BulletinServer(Path folder) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // Unlike the real site, every host name is answered from this one folder, by the request
        // path alone.
        server.createContext("/", exchange -> {
            Path file = folder.resolve(exchange.getRequestURI().getPath().substring(1)).normalize();
            boolean found = file.startsWith(folder) && Files.isRegularFile(file);
            byte[] body = found ? Files.readAllBytes(file) : new byte[0];
            exchange.sendResponseHeaders(found ? 200 : 404, found ? body.length : -1);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
    }

    /** Serves the folder and points http.proxyHost/http.proxyPort at this server. */
    public static BulletinServer serve(Path folder) throws IOException {
        BulletinServer bulletinServer = new BulletinServer(folder.toAbsolutePath().normalize());
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(bulletinServer.server.getAddress().getPort()));
        return bulletinServer;
    }

    public void stop() {
        server.stop(0);
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
    }
}
