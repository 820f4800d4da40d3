/*
 * Holds one address built once, when the class loads, from the configured site URL plus the Kick
 * connections path, so a later siteUrl change does not affect it.
 */
package app.dalretor.live;

import app.dalretor.DalreTorClientConfig;

import java.net.URI;

/** The DalreTor site's Kick page, where the streamer links the Kick channel and sets chat consent. */
public final class KickProtocol {
    public static final URI CONNECTIONS = URI.create(DalreTorClientConfig.INSTANCE.siteUrl + "/connections/kick");

    private KickProtocol() {}
}
