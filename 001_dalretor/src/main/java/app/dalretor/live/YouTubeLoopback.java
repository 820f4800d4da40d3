/*
 * Runs one Google authorization-code flow with PKCE for YouTubeConnection. The constructor starts
 * an HTTP listener on a free loopback port, builds the authorization link from a fresh verifier
 * challenge and state, and registers itself as the single active instance. The browser's redirect
 * reaches callback, which answers the tab and completes code. token then posts that code together
 * with the verifier to get an access token. close stops the listener and clears the active
 * instance only if it is still this one.
 */
package app.dalretor.live;

import app.dalretor.DalreTorClientConfig;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

/**
 * Google's OAuth for installed apps: a five-minute authorization link with PKCE whose redirect comes back
 * to a one-shot HTTP listener on 127.0.0.1, then the code exchange for an access token.
 */
public final class YouTubeLoopback implements AutoCloseable {
    /**
     * Used for expiresAt here and as the timeout on code in YouTubeConnection.
     */
    static final long LIFETIME_MS = 5 * 60_000L;
    static final String SCOPE = "https://www.googleapis.com/auth/youtube.readonly";
    /**
     * The newest instance; safeAuthorization accepts only its link.
     */
    private static volatile YouTubeLoopback active;
    private final HttpServer server;
    /**
     * Two independent random values. The verifier leaves this object only with the token request,
     * while the state ties a redirect to this particular link.
     */
    private final String verifier = random(), state = random();
    final String url;
    final long expiresAt = System.currentTimeMillis() + LIFETIME_MS;
    /** Completes with the authorization code, or fails with the refusal Google redirected with. */
    final CompletableFuture<String> code = new CompletableFuture<>();

    YouTubeLoopback() throws IOException {
        // Port 0 lets the system pick a free port, which redirect reads back afterwards.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::callback);
        server.start();
        url = DalreTorClientConfig.INSTANCE.googleAuthUrl + "?" + ProviderHttp.query("client_id", DalreTorClientConfig.INSTANCE.googleClientId,
                "redirect_uri", redirect(), "response_type", "code", "scope", SCOPE, "code_challenge", challenge(verifier),
                "code_challenge_method", "S256", "state", state);
        // Replacing active makes safeAuthorization refuse the link of any earlier instance.
        active = this;
    }

    /** The current authorization link, refused when it is not the live one or its five minutes are over. */
    public static URI safeAuthorization(String url) {
        YouTubeLoopback live = active;
        // The link is refused when a newer link has replaced it, when an answer has already
        // completed code, or when the five minutes are over.
        if (live == null || !live.url.equals(url) || live.code.isDone() || System.currentTimeMillis() >= live.expiresAt)
            throw new IllegalStateException("Authorization expired");
        return URI.create(url);
    }

    /**
     * The same redirect string appears in both the link and the token request, and the two must
     * match.
     */
    private String redirect() { return "http://127.0.0.1:" + server.getAddress().getPort() + "/"; }

    private void callback(HttpExchange exchange) throws IOException {
        Map<String, String> q = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        // Each query pair is URL-decoded; a pair without "=" gets an empty value.
        if (raw != null) for (String pair : raw.split("&")) {
            String[] kv = pair.split("=", 2);
            q.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length < 2 ? "" : URLDecoder.decode(kv[1], StandardCharsets.UTF_8));
        }
        // Only a matching state counts. Any other request gets a 400 response and leaves code
        // pending.
        boolean ours = state.equals(q.get("state"));
        byte[] page = (ours ? "DalreTor received Google's answer. You can close this tab and return to Minecraft."
                : "This is not the current DalreTor authorization.").getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
        exchange.sendResponseHeaders(ours ? 200 : 400, page.length);
        try (OutputStream out = exchange.getResponseBody()) { out.write(page); }
        // Completed after the answer is sent, since completion closes this listener.
        if (ours && q.containsKey("code")) code.complete(q.get("code"));
        else if (ours) code.completeExceptionally(new ProviderHttp.Failure("Authorization refused",
                "Google authorization was declined (" + q.getOrDefault("error", "no code") + "). Connect to try again."));
    }

    /** Exchanges the code (with the PKCE verifier) for an access token. */
    String token(String authorization) throws Exception {
        ProviderHttp.Reply r = ProviderHttp.send(ProviderHttp.form(DalreTorClientConfig.INSTANCE.googleTokenUrl, "code", authorization,
                "client_id", DalreTorClientConfig.INSTANCE.googleClientId, "redirect_uri", redirect(),
                "code_verifier", verifier, "grant_type", "authorization_code"));
        // A non-200 reply and a reply without a token are both reported as a Failure that carries
        // Google's error field.
        if (r.code() != 200 || r.text("access_token").isBlank())
            throw new ProviderHttp.Failure("Authorization failed", "Google refused the code (" + r.text("error") + "). Connect to try again.");
        return r.text("access_token");
    }

    @Override public void close() {
        server.stop(0);
        // Leaves active alone when a newer instance has already replaced this one.
        if (active == this) active = null;
    }

    private static String random() {
        // 32 random bytes encode to 43 URL-safe characters without padding.
        byte[] bytes = new byte[32];
        new SecureRandom().nextBytes(bytes);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }

    private static String challenge(String verifier) {
        try {
            // The challenge is the unpadded base64url SHA-256 of the verifier's ASCII bytes,
            // matching the S256 method named in the link. Every Java platform must support
            // SHA-256, so the catch is not expected to run.
            return Base64.getUrlEncoder().withoutPadding().encodeToString(
                    MessageDigest.getInstance("SHA-256").digest(verifier.getBytes(StandardCharsets.US_ASCII)));
        } catch (NoSuchAlgorithmException e) { throw new IllegalStateException(e); }
    }
}
