/*
 * Stand-in for the download host and the upload server, which can't be had here. Any GET answers
 * a body of size bytes sent at rate bytes a second; a POST reads the whole upload at that rate and
 * answers with the number of bytes it received.
 */
package fileserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.util.concurrent.Executors;

public class FileServer {

    public static HttpServer start(int port, final long size, final long rate) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                byte[] buffer = new byte[(int) (rate / 20)];
                long begin = System.nanoTime();
                long count = 0;
                try {
                    if (exchange.getRequestMethod().equals("POST")) {
                        InputStream in = exchange.getRequestBody();
                        for (int n; (n = in.read(buffer)) != -1; count += n) {
                            pace(begin, count + n, rate);
                        }
                        byte[] answer = String.valueOf(count).getBytes();
                        exchange.sendResponseHeaders(200, answer.length);
                        exchange.getResponseBody().write(answer);
                    } else {
                        exchange.sendResponseHeaders(200, size);
                        for (int n; count < size; count += n) {
                            n = (int) Math.min(buffer.length, size - count);
                            exchange.getResponseBody().write(buffer, 0, n);
                            pace(begin, count + n, rate);
                        }
                    }
                } finally {
                    exchange.close();
                }
                System.out.println("FileServer: " + exchange.getRequestMethod() + " " + count + " bytes");
            }
        });
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        return server;
    }

    /**
     * Sleeps until count bytes are due at the rate.
     */
    private static void pace(long begin, long count, long rate) throws IOException {
        try {
            Thread.sleep(Math.max(0, (begin + count * 1000000000L / rate - System.nanoTime()) / 1000000));
        } catch (InterruptedException e) {
            throw new IOException(e);
        }
    }
}
