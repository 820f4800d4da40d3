/*
 * Builds and sends the HTTP requests of the live connections over one shared client. Callers make
 * a builder with sitePost, request or form, add their own headers, and pass it to send, which
 * turns any response into a Reply of status code and JSON object. The client sets no request
 * timeout of its own, so each builder sets one. A non-2xx answer is not an error here: each caller
 * reads Reply.code itself, and only transport failures and interruption leave send as exceptions.
 */
package app.dalretor.live;

import app.dalretor.DalreTorClientConfig;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.StringJoiner;

/**
 * The HTTP client the stream-provider connections share, with form and JSON helpers; the account connection and the
 * licence check send through the same client.
 */
public final class ProviderHttp {
    /**
     * Connecting may take at most 10 s; the timeouts set on each builder limit the wait for the
     * response.
     */
    public static final HttpClient CLIENT = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(10)).build();

    /** The status code and parsed JSON body (an empty object when the body is not a JSON object). */
    record Reply(int code, JsonObject body) {
        String text(String key) { return ProviderHttp.text(body, key); }
    }

    /** A failure a connection shows as its own phase, with the detail as message. */
    static final class Failure extends Exception {
        final String phase;
        Failure(String phase, String detail) { super(detail); this.phase = phase; }
    }

    private ProviderHttp() {}

    /** A member as text, "" when the object or member is missing or null. */
    static String text(JsonObject o, String key) {
        JsonElement e = o == null ? null : o.get(key);
        // Numbers and booleans come back as their text, so a member 202 reads as "202".
        return e == null || e.isJsonNull() ? "" : e.getAsString();
    }

    /** A JSON POST to the DalreTor site's /api/ + path, as the account connection and the licence check send it. */
    public static HttpRequest.Builder sitePost(String path, JsonObject body) {
        return HttpRequest.newBuilder(URI.create(DalreTorClientConfig.INSTANCE.siteUrl + "/api/" + path))
                .timeout(Duration.ofSeconds(15)).header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(body.toString()));
    }

    static HttpRequest.Builder request(String url) {
        return HttpRequest.newBuilder(URI.create(url)).timeout(Duration.ofSeconds(20));
    }

    /** A POST of application/x-www-form-urlencoded name/value pairs. */
    static HttpRequest.Builder form(String url, String... pairs) {
        return request(url).header("Content-Type", "application/x-www-form-urlencoded")
                .POST(HttpRequest.BodyPublishers.ofString(query(pairs)));
    }

    static String query(String... pairs) {
        StringJoiner out = new StringJoiner("&");
        // Names and values alternate, so the array needs an even length. Each name and value is
        // percent-encoded in UTF-8 with spaces as '+', and the pairs are joined with '&'; for
        // example ("client_id", "x", "scopes", "a b") gives "client_id=x&scopes=a+b".
        for (int i = 0; i < pairs.length; i += 2)
            out.add(URLEncoder.encode(pairs[i], StandardCharsets.UTF_8) + "=" + URLEncoder.encode(pairs[i + 1], StandardCharsets.UTF_8));
        return out.toString();
    }

    static Reply send(HttpRequest.Builder request) throws IOException, InterruptedException {
        HttpResponse<String> response = CLIENT.send(request.build(), HttpResponse.BodyHandlers.ofString());
        JsonObject body;
        // Gson throws a RuntimeException both for text that is not JSON and for JSON that is not
        // an object, such as an array or a number. Either case gives an empty object while the
        // status code is still kept.
        try { body = JsonParser.parseString(response.body()).getAsJsonObject(); }
        catch (RuntimeException notJson) { body = new JsonObject(); }
        return new Reply(response.statusCode(), body);
    }
}
