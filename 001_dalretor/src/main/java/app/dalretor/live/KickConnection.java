/*
 * Sets SiteRelay up with "kick" and "Kick"; only this package can create one.
 */
package app.dalretor.live;

/** Kick events of the streamer's linked channel, received through the site's relay. */
public final class KickConnection extends SiteRelay {
    KickConnection() { super("kick", "Kick"); }
}
