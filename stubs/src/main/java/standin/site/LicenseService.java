// Stand-in for the site's licence service (POST /api/license/bind and /check): refuses every bind and check; nothing here grants anything.
package standin.site;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;

public final class LicenseService implements HttpHandler {
    @Override
    public void handle(HttpExchange exchange) throws IOException {
        SiteStandIn.body(exchange);
        SiteStandIn.fail(exchange, 403, "license_refused", "This licence key is not valid for this Minecraft account.");
    }
}
