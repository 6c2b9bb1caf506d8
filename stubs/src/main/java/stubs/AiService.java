package stubs;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Stand-in for an OpenRouter-style AI chat service, not a model: serves a small model catalogue
 * and answers each chat request from the request itself, on localhost.
 */
public class AiService {
    static final List<String> MODELS = List.of("openai/gpt-4o-mini", "meta-llama/llama-3.1-8b-instruct", "mistralai/mistral-7b-instruct");
    /** The last message of each chat request, oldest first. */
    public final List<String> prompts = new ArrayList<>();
    public final HttpServer http;
    private final List<String> keys;

    public AiService(int port, List<String> keys) throws IOException {
        this.keys = keys;
        http = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        http.createContext("/api/v1/models", this::models);
        http.createContext("/api/v1/chat/completions", this::chat);
        http.start();
    }

    /**
     * Entries hold only an id; the real service's entries carry more, such as a name and pricing.
     */
    private void models(HttpExchange exchange) throws IOException {
        JsonArray data = new JsonArray();
        for (String model : MODELS) {
            JsonObject entry = new JsonObject();
            entry.addProperty("id", model);
            data.add(entry);
        }
        JsonObject body = new JsonObject();
        body.add("data", data);
        reply(exchange, 200, body);
    }

    private void chat(HttpExchange exchange) throws IOException {
        JsonObject request = JsonParser.parseString(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
        String model = request.get("model").getAsString();
        JsonArray messages = request.getAsJsonArray("messages");
        String message = messages.get(messages.size() - 1).getAsJsonObject().get("content").getAsString();
        System.out.println("model: " + model + "\nmessage: " + message);
        prompts.add(message);
        String authorization = String.valueOf(exchange.getRequestHeaders().getFirst("Authorization"));
        if (!authorization.startsWith("Bearer ") || !keys.contains(authorization.substring(7))) {
            reply(exchange, 401, error("No auth credentials found or the key is invalid."));
        } else if (!MODELS.contains(model)) {
            reply(exchange, 400, error(model + " is not a valid model ID."));
        } else {
            JsonObject answer = new JsonObject();
            answer.addProperty("role", "assistant");
            // Not a generated reply: the model id, the message's whitespace-split word count and
            // its first 60 characters. For example, "hello there" gives "openai/gpt-4o-mini read 2
            // words: hello there".
            answer.addProperty("content", model + " read " + message.split("\\s+").length + " words: " + message.substring(0, Math.min(message.length(), 60)));
            JsonObject choice = new JsonObject();
            choice.add("message", answer);
            JsonArray choices = new JsonArray();
            choices.add(choice);
            JsonObject body = new JsonObject();
            // Only choices is sent, while the real service's replies also carry fields such as id
            // and usage.
            body.add("choices", choices);
            reply(exchange, 200, body);
        }
    }

    private static JsonObject error(String message) {
        JsonObject error = new JsonObject();
        error.addProperty("message", message);
        JsonObject body = new JsonObject();
        body.add("error", error);
        return body;
    }

    private static void reply(HttpExchange exchange, int status, JsonObject body) throws IOException {
        byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    /** java -cp server-stubs.jar stubs.AiService PORT KEY...: serves until stopped. */
    public static void main(String[] args) throws IOException {
        new AiService(Integer.parseInt(args[0]), Arrays.asList(args).subList(1, args.length));
        System.out.println("AI service stand-in on http://localhost:" + args[0] + "/api/v1, models " + MODELS);
    }
}
