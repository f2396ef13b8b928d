/*
 * Stand-in for the game's score server; it is not the real server. Plain Java SE on 127.0.0.1,
 * port 8080 unless one is given: GET /score?score=N keeps N among the scores sent since it
 * started, prints it, and answers N's rank among them as plain text, such as "Rank 2 of 3".
 * Start it with: java stubs/server/ScoreServer.java [port]
 */
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class ScoreServer {

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        List<Integer> scores = new ArrayList<>();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/score", exchange -> {
            String query = exchange.getRequestURI().getQuery();
            int status = 200;
            String reply;
            try {
                int score = Integer.parseInt(query.substring(query.indexOf("score=") + 6).split("&")[0]);
                scores.add(score);
                int rank = 1;
                for (int other : scores) {
                    if (other > score) {
                        ++rank;
                    }
                }
                reply = "Rank " + rank + " of " + scores.size();
                System.out.println("Score " + score + ": " + reply);
            } catch (RuntimeException e) {
                status = 400;
                reply = "No score in " + query;
            }
            byte[] body = reply.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(status, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        System.out.println("Score server on http://127.0.0.1:" + port + "/score");
    }
}
