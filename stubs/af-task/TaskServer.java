// Stand-in for af-task, the task service: POST /logic/taskSend numbers the posted task and echoes it.
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicInteger;

public class TaskServer {
    public static void main(String[] args) throws Exception {
        AtomicInteger ids = new AtomicInteger();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/logic/taskSend", exchange -> {
            String task = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            int id = ids.incrementAndGet();
            System.out.println("task " + id + ": " + task);
            byte[] answer = ("{\"id\": " + id + ", \"task\": " + task + "}").getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(200, answer.length);
            exchange.getResponseBody().write(answer);
            exchange.close();
        });
        server.start();
    }
}
