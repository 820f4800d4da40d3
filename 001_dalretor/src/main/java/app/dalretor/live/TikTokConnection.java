/*
 * Only the TikTok platform key and display name set this relay receiver apart.
 */
package app.dalretor.live;

/** TikTok events of the streamer's verified account, received through the site's relay. */
public final class TikTokConnection extends SiteRelay {
    TikTokConnection() { super("tiktok", "TikTok"); }
}
