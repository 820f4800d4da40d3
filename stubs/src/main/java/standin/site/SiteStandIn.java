// Stand-in for the mod's own site on 127.0.0.1: one JDK HttpServer, one file per service registered below; DalreTorClientConfig.siteUrl points at baseUrl().
package standin.site;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;

import standin.StandInHttp;

public final class SiteStandIn implements AutoCloseable {
    private final HttpServer server;
    /** Pairs devices; approve(code) does what the account page does. */
    public final AccountService account = new AccountService();
    /** Community market sync and the market bridge; consent(...) does what the account page does. */
    public final MarketService market = new MarketService(account);
    /** The Kick/TikTok relay; link, live and push do what the connection pages and the providers do. */
    public final LiveRelay live = new LiveRelay(account);

    private SiteStandIn(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        // The services, one line each: the path prefix they answer under and the handler.
        context("/api/license/", new LicenseService());
        context("/api/account/", account);
        context("/account/pair", account);
        context("/api/account/preferences", new PreferencesService(account));
        context("/api/account/history", new HistoryService(account));
        context("/api/account/market", market);
        context("/api/bridge/", market);
        context("/api/account/live", live);
        context("/connections/", live);
        server.start();
    }

    private void context(String path, HttpHandler service) {
        server.createContext(path, exchange -> {
            try {
                service.handle(exchange);
            } catch (RuntimeException malformed) {
                fail(exchange, 400, "bad_request", String.valueOf(malformed.getMessage()));
            } finally {
                exchange.close();
            }
        });
    }

    /** Starts the stand-in on 127.0.0.1; port 0 takes any free port. */
    public static SiteStandIn start(int port) throws IOException {
        return new SiteStandIn(port);
    }

    /** The address to put in DalreTorClientConfig.siteUrl, without a trailing slash. */
    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @Override
    public void close() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        SiteStandIn site = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println("Site stand-in listening; set siteUrl to " + site.baseUrl());
    }

    /** The request body as a JSON object; an empty body reads as {}. */
    static JsonObject body(HttpExchange exchange) throws IOException {
        String text = StandInHttp.body(exchange);
        return text.isBlank() ? new JsonObject() : JsonParser.parseString(text).getAsJsonObject();
    }

    /** Sends a JSON reply with the given HTTP status and closes the exchange. */
    static void reply(HttpExchange exchange, int status, JsonObject reply) throws IOException {
        StandInHttp.send(exchange, status, "application/json", reply.toString());
    }

    /** Sends a refusal {"code": code, "message": message} with the given HTTP status. */
    static void fail(HttpExchange exchange, int status, String code, String message) throws IOException {
        JsonObject reply = new JsonObject();
        reply.addProperty("code", code);
        reply.addProperty("message", message);
        reply(exchange, status, reply);
    }
}
