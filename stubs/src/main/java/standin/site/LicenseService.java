/*
 * Stand-in for the site's licence service (POST /api/license/bind and /api/license/check): every bind or check is
 * refused. No key, setting, date or call grants anything here.
 */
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
