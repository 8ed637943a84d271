/*
 * Stand-in for the news server's version endpoint: over HTTPS on port 443 it answers
 * GET /m_api/template/android_app_version.php with {"rel_version":"<versionCode>"}, using the
 * build's certificate target/news.p12. Run from the project folder: java stubs/VersionServer.java <versionCode>
 */
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.net.InetSocketAddress;
import javax.net.ssl.SSLContext;

public class VersionServer {
    public static void main(String[] args) throws Exception {
        System.setProperty("javax.net.ssl.keyStore", "target/news.p12");
        System.setProperty("javax.net.ssl.keyStorePassword", "patrika");
        byte[] body = ("{\"rel_version\":\"" + args[0] + "\"}").getBytes("UTF-8");
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(SSLContext.getDefault()));
        server.createContext("/m_api/template/android_app_version.php", exchange -> {
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        System.out.println("Serving rel_version " + args[0]);
    }
}
