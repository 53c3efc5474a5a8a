// Stand-in for the ad service's config endpoint (see README.md): a plain HTTP server on a free
// loopback port that answers every request with {"is_request_in_eea_or_unknown": X}, X the flag it
// was started with.
package stubs;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public class AdConfigServer implements AutoCloseable {
    private final HttpServer server;

    public AdConfigServer(boolean isRequestInEeaOrUnknown) throws IOException {
        byte[] body = ("{\"is_request_in_eea_or_unknown\": " + isRequestInEeaOrUnknown + "}").getBytes(StandardCharsets.UTF_8);
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
    }

    /** The address to give AdService in place of the real service's. */
    public String url() {
        return "http://localhost:" + server.getAddress().getPort() + "/getconfig/pubvendors";
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
