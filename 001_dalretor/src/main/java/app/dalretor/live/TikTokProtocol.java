/*
 * Holds one fixed page address, built from the configured site URL when the class loads.
 */
package app.dalretor.live;

import app.dalretor.DalreTorClientConfig;

import java.net.URI;

/** The DalreTor site's TikTok page, where the streamer verifies the TikTok account. */
public final class TikTokProtocol {
    public static final URI CONNECTIONS = URI.create(DalreTorClientConfig.INSTANCE.siteUrl + "/connections/tiktok");

    private TikTokProtocol() {}
}
