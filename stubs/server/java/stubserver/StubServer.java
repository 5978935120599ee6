// Stand-in for the app's own API server (used by tests and local runs; not the real service).
package stubserver;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;

public class StubServer {

    public final HttpServer http;

    private StubServer(HttpServer http) {
        this.http = http;
    }

    public static StubServer start(int port) throws IOException {
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.start();
        return new StubServer(http);
    }

    public void stop() {
        http.stop(0);
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8089;
        start(port);
        Thread.currentThread().join();
    }
}
