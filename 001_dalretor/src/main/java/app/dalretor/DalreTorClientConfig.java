/*
 * Creates the single settings object the first time the class is used. The constructor sets each
 * public field to its default, then the JSON file overwrites only the fields it names. The boolean
 * fields double as feature switches, which setLocalFeature flips by name through reflection, in
 * memory only.
 */
package app.dalretor;

import java.lang.reflect.Field;

/**
 * The client settings: feature switches read across the mod and the addresses of the servers it
 * talks to. Loaded once from config/dalretor/client.json by field name; a missing file or key
 * keeps the default.
 */
public final class DalreTorClientConfig {
    /**
     * Built at class initialization; PrefsFile.read catches and logs its own failures, so a
     * damaged file leaves the defaults rather than breaking class loading.
     */
    public static final DalreTorClientConfig INSTANCE = load();

    public boolean ahSearch = true;
    public boolean ahSidePanel = true;
    public boolean hoverTooltips = true;
    public boolean armorHud = false;
    public boolean softGlint = false;
    public boolean clientLiveEffects = true;
    /** Treat every chest menu as an auction page. */
    public boolean forceIndexAllChests = false;
    /** Post auction listings and the price book to the site. */
    public boolean syncToSite = false;
    /** Base URL of the site's services. */
    public String siteUrl = "https://hub-site.example";
    /** Twitch: the OAuth device-code service, its activation page, Helix, the EventSub WebSocket and emote images. */
    public String twitchClientId = "dalretor";
    public String twitchAuthUrl = "https://id.twitch.tv/oauth2";
    public String twitchActivationUrl = "https://www.twitch.tv/activate";
    public String twitchApiUrl = "https://api.twitch.tv/helix";
    public String twitchEventSubUrl = "wss://eventsub.wss.twitch.tv/ws";
    public String twitchEmoteUrl = "https://static-cdn.jtvnw.net/emoticons/v2/";
    /** Google's OAuth authorization page and token exchange, and the YouTube Data API. */
    public String googleClientId = "dalretor";
    public String googleAuthUrl = "https://accounts.google.com/o/oauth2/v2/auth";
    public String googleTokenUrl = "https://oauth2.googleapis.com/token";
    public String youtubeApiUrl = "https://www.googleapis.com/youtube/v3";

    /**
     * Defaults come from the field initializers first, then PrefsFile fills this same object in
     * place with whatever keys the file holds.
     */
    private static DalreTorClientConfig load() {
        DalreTorClientConfig config = new DalreTorClientConfig();
        PrefsFile.read(config, "client.json");
        return config;
    }

    /** Sets the feature switch of that field name; a name that is no switch is refused. */
    public void setLocalFeature(String name, boolean on) {
        try {
            // getField finds public fields only; a private, misspelled or differently cased name
            // raises NoSuchFieldException.
            Field field = DalreTorClientConfig.class.getField(name);
            // Refusing non-boolean fields keeps the URL and client-id strings out of reach, and
            // rethrowing as NoSuchFieldException sends both kinds of bad name to the one
            // IllegalArgumentException below.
            if (field.getType() != boolean.class) throw new NoSuchFieldException(name);
            // Only this object changes; nothing here writes client.json, so the switch falls back
            // to the file or default at the next start.
            field.setBoolean(this, on);
        } catch (NoSuchFieldException | IllegalAccessException e) {
            throw new IllegalArgumentException("No feature " + name, e);
        }
    }
}
