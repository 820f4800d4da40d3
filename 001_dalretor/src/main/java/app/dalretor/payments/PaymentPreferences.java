/*
 * Holds the payment display settings in one shared instance, whose public fields are what is read
 * from and written to the file. load reads the file and then clamps every number into the range
 * its field comment gives, so a hand-edited or older file cannot push a value out of range. save
 * writes the fields as they stand, and resetDisplay restores the defaults in place while keeping
 * the repay buttons choice.
 */
package app.dalretor.payments;

import app.dalretor.PrefsFile;

import com.google.gson.Gson;

/**
 * Payment chat buttons and the payment notification dock, saved to
 * {@code <config>/dalretor/payment-display-v2.json} as the Gson form of the public fields.
 */
public final class PaymentPreferences {
    /**
     * The only instance, because the constructor is private; callers hold this reference, so
     * values are changed in place and never swapped for a new object.
     */
    public static final PaymentPreferences INSTANCE = new PaymentPreferences();
    /** [1:1]/[2×] repay buttons on incoming payment lines. */
    public boolean buttons = true;
    /** 0xRRGGBB of incoming and outgoing payments, in chat and on cards. */
    public int incomingColor = 0x88FFAA;
    public int outgoingColor = 0xFF9999;
    /** Smallest amount that makes a card, ≥ 0. */
    public double minimum = 0;
    public boolean incoming = true;
    public boolean outgoing = true;
    /** Card lifetime, 2–60 s. */
    public int duration = 8;
    /** Cards of one player and direction within this window are grouped, 0 (off) to 30 s. */
    public int groupSeconds = 5;
    /** 1–6 cards. */
    public int visible = 4;
    /** 160–360 px. */
    public int width = 220;
    /** 0.65–1.5. */
    public double scale = 1.0;
    /** 0 top right, 1 top left, 2 bottom right, 3 bottom left, 4 custom. */
    public int anchor = 0;
    /** Custom position as fractions of the free screen space. */
    public double customX = 0.80;
    public double customY = 0.15;
    public boolean locked = true;
    /** 0 none, 1 fade, 2 slide + fade. */
    public int animation = 2;
    /** 0.2–1. */
    public double opacity = 0.8;
    public boolean sound = true;
    /** 0–1. */
    public double volume = 0.5;
    /** 250–10000 ms. */
    public int soundCooldownMs = 1000;
    public boolean deferInMenus = true;

    private PaymentPreferences() {
    }

    /** Reads the saved file at start and brings every value into its range. */
    public void load() {
        // The fields keep their defaults unless the file sets them; the clamping below runs after
        // the read.
        PrefsFile.read(this, "payment-display-v2.json");
        // The mask keeps only the 24 RGB bits, dropping any alpha or higher bits from the file.
        incomingColor &= 0xFFFFFF;
        outgoingColor &= 0xFFFFFF;
        minimum = Math.max(0, minimum);
        duration = Math.clamp(duration, 2, 60);
        groupSeconds = Math.clamp(groupSeconds, 0, 30);
        visible = Math.clamp(visible, 1, 6);
        width = Math.clamp(width, 160, 360);
        scale = Math.clamp(scale, 0.65, 1.5);
        anchor = Math.clamp(anchor, 0, 4);
        customX = Math.clamp(customX, 0.0, 1.0);
        customY = Math.clamp(customY, 0.0, 1.0);
        animation = Math.clamp(animation, 0, 2);
        opacity = Math.clamp(opacity, 0.2, 1.0);
        volume = Math.clamp(volume, 0.0, 1.0);
        soundCooldownMs = Math.clamp(soundCooldownMs, 250, 10000);
    }

    /**
     * Writes the values as they stand; setters elsewhere must keep them in range, since load's
     * clamping only runs when reading.
     */
    public void save() {
        PrefsFile.write(this, "payment-display-v2.json");
    }

    /** Back to the default display; the repay buttons setting stays. */
    public void resetDisplay() {
        // buttons is saved before the fill below, which would put it back to its default of true.
        boolean keep = buttons;
        // The defaults come from a fresh instance turned into a Gson tree and passed to
        // PrefsFile.fill with this object, so INSTANCE keeps its identity. Nothing is saved here.
        PrefsFile.fill(this, new Gson().toJsonTree(new PaymentPreferences()));
        buttons = keep;
    }
}
