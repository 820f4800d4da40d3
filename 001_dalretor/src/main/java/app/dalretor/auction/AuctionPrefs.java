/*
 * Holds one mutable set of preferences as public fields. load() fills the instance in place from
 * auction-prefs.json through PrefsFile, and save() writes it back. clampInt and stepMoney are
 * static helpers for bounding and stepping values.
 */
package app.dalretor.auction;

import app.dalretor.PrefsFile;
import app.dalretor.live.LiveAppearance;

import java.util.ArrayList;
import java.util.List;

/**
 * Hosted auction, HUD, payment chat, Discord and live alert preferences, saved to
 * {@code <config>/dalretor/auction-prefs.json} as the Gson form of the public fields. The live
 * fields are also set by name through LiveAppearance.
 */
public final class AuctionPrefs {
    /**
     * The only instance; the private constructor prevents any other.
     */
    public static final AuctionPrefs INSTANCE = new AuctionPrefs();
    // Round setup
    /** Round length, 5–3600 s. */
    public int durationSec = 60;
    public double minBid = 1000;
    /** Soft-close window, 0 (off) to 30 s. */
    public int streamDelaySeconds = 0;
    public String notes = "";
    public List<AuctionItem> items = new ArrayList<>();
    public boolean announceToChat = true;
    public boolean copyWinnerOnEnd = false;
    public boolean autoTpaWinner = false;

    // HUD
    public int accentColor = HudColors.PRESETS[8];
    public boolean rainbowMode = false;
    public boolean fadeMode = false;
    public boolean illuminateBorder = true;
    /** 0.35–1. */
    public float hudOpacity = 0.85f;
    /** 0.70–1.60. */
    public float hudScale = 1.0f;
    /** HUD origin; -1 = centred. */
    public int hudX = -1;
    public int hudY = -1;
    public boolean hudLocked = false;
    public boolean auctionSounds = true;
    public boolean auctionEffects = true;
    public boolean showDiscordTicker = false;
    /** Footer ticker line, at most 80 characters; blank = the default line. */
    public String discordTickerText = "";

    // Payment chat and the AH buy guard
    /** Highest AH purchase; 0 = off. */
    public double maxAhBuy = 0;
    /** Incoming payments below this are hidden from chat; 0 = off. */
    public double hidePaidYouBelow = 0;
    public boolean hideSmallAlways = false;
    public boolean hideHashDividers = false;
    public boolean colorMoneyChat = true;
    public boolean showPayDock = true;
    public boolean payBackOneClick = false;
    /** "fill" or "clipboard" ("send" is a legacy value). */
    public String payMode = "fill";

    // Discord auction cards
    public boolean discordNotify = false;
    /**
     * discordWebhookUrl, botIngestUrl and botIngestSecret are among the names that
     * SettingsBackupSchema keeps out of backups.
     */
    public String discordWebhookUrl = "";
    /** Takes precedence over the webhook when set. */
    public String botIngestUrl = "";
    public String botIngestSecret = "";
    public String discordLabel = "DalreTor";

    // Live events
    public boolean autoAdvanceLiveEvents = false;
    public boolean showLiveDock = true;
    public boolean giftsFirst = true;
    public boolean queueGifts = true;
    public boolean queueFollows = true;
    public boolean queueChat = false;
    public boolean persistLiveChat = false;
    public boolean liveEmoteImages = true;
    public boolean liveToastMotion = true;
    public boolean liveToastOverlayMessage = true;
    public boolean liveToastCounters = true;
    /**
     * Toast duration, in milliseconds.
     */
    public int liveToastDurationMs = 5600;
    public int liveToastWidth = 220;
    public int liveToastOpacity = 85;
    public int liveToastVolume = 100;
    /** Index into the alert sound list, 0–4. */
    public int liveToastSound = 0;
    public int liveToastParticles = 24;
    public int liveToastTextColor = 0xF2F2FA;
    public int liveDockWidth = 180;
    /** Percent. */
    public int liveDockScale = 100;
    public int liveDockOpacity = 80;
    /** Live dock position; -1 = top right. */
    public int liveX = -1;
    public int liveY = -1;
    /** Alert text templates; empty = default wording. */
    public String liveGiftTemplate = "";
    public String liveFollowTemplate = "";
    public String liveSubscribeTemplate = "";
    public String liveChatTemplate = "";
    public String liveCheerTemplate = "";
    public String liveOtherTemplate = "";

    private AuctionPrefs() {
    }

    /** Reads the saved file at start; the sound index is clamped because screens look it up in a list. */
    public void load() {
        // Loading comes first, so the clamp below runs after the saved values are in place.
        PrefsFile.read(this, "auction-prefs.json");
        liveToastSound = LiveAppearance.number("liveToastSound");
    }

    public void save() {
        PrefsFile.write(this, "auction-prefs.json");
    }

    public static int clampInt(int v, int lo, int hi) {
        // Example: clampInt(5000, 5, 3600) gives 3600. If lo is above hi, the result is lo.
        return Math.max(lo, Math.min(hi, v));
    }

    /**
     * The next round amount up or down the ladder 1K, 2.5K, 5K, 10K … 50B. Up from the top stays
     * there; down from 1K (or below) gives 0, which the screens show as "off".
     */
    public static double stepMoney(double v, boolean up) {
        double prev = 0;
        // Decades run from 1e3 to 1e10, each giving 1, 2.5 and 5 times the decade, so the ladder
        // ends at 5e10.
        for (double decade = 1000; decade <= 1e10; decade *= 10) {
            for (double k : new double[]{1, 2.5, 5}) {
                double step = k * decade;
                // Going up returns the first step above v: 3000 up gives 5000. Going down stops at
                // the first step at or above v and returns the step before it: 3000 down gives
                // 2500, and 1000 down gives 0.
                if (up ? step > v : step >= v) return up ? step : prev;
                prev = step;
            }
        }
        // This is reached only when no step qualifies, meaning v is at or above 5e10, and it
        // returns the top step.
        return prev;
    }
}
