/*
 * Talks to an OpenRouter-style chat service over HTTP. sendMessage posts one user message to
 * /chat/completions and unwraps the first choice's text. The model list comes from /models once,
 * when the class is initialised. Both calls share one HttpClient and a base URL that is fixed at
 * that same moment.
 */
package org.calrabex;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.ArrayList;
import java.util.List;

/**
 * Client of an OpenRouter-style chat service. The base URL is the system property openrouter.url.
 */
public class OpenRouter {
    static final String baseUrl = System.getProperty("openrouter.url", "https://openrouter.ai/api/v1");
    /**
     * Must stay declared above allModels: static fields initialise in source order, and
     * getAllModels reads both this field and baseUrl.
     */
    static final HttpClient client = HttpClient.newHttpClient();
    // Model ids offered by /aisettings tab completion, read once; empty when the service can't be reached.
    public static List<String> allModels = getAllModels();

    /**
     * Sends one user message and returns the reply's text. A reply other than 2xx throws with its
     * status and body.
     */
    public static String sendMessage(String apiKey, String model, String message) throws Exception {
        // The body holds a single user turn and no earlier history, so any context has to be
        // written into message itself.
        JsonObject userMessage = new JsonObject();
        userMessage.addProperty("role", "user");
        userMessage.addProperty("content", message);
        JsonArray messages = new JsonArray();
        messages.add(userMessage);
        JsonObject body = new JsonObject();
        body.addProperty("model", model);
        body.add("messages", messages);
        HttpRequest request = HttpRequest.newBuilder(URI.create(baseUrl + "/chat/completions"))
                .header("Authorization", "Bearer " + apiKey)
                .header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(body.toString()))
                .build();
        HttpResponse<String> response = client.send(request, HttpResponse.BodyHandlers.ofString());
        // Integer division by 100 keeps only the status class: 200 gives 2 and passes, while 401
        // gives 4 and throws.
        if (response.statusCode() / 100 != 2) {
            throw new IOException("AI service replied " + response.statusCode() + ": " + response.body());
        }
        // A 2xx body without choices[0].message.content fails here with a runtime exception, not
        // the IOException above.
        return JsonParser.parseString(response.body()).getAsJsonObject()
                .getAsJsonArray("choices").get(0).getAsJsonObject()
                .getAsJsonObject("message").get("content").getAsString();
    }

    private static List<String> getAllModels() {
        List<String> models = new ArrayList<>();
        try {
            HttpRequest request = HttpRequest.newBuilder(URI.create(baseUrl + "/models")).build();
            String body = client.send(request, HttpResponse.BodyHandlers.ofString()).body();
            for (JsonElement model : JsonParser.parseString(body).getAsJsonObject().getAsJsonArray("data")) {
                models.add(model.getAsJsonObject().get("id").getAsString());
            }
        } catch (Exception e) {
            // Drops any ids read before the failure, so the list is either the whole catalogue or
            // empty.
            models.clear();
        }
        return models;
    }
}
