/*
 * Holds the user's panel and market settings in one shared instance whose public fields are the
 * saved form. init reads the file into the fields and then pushes the stored feature switches into
 * DalreTorClientConfig, so it must run before those switches are relied on. Every mutator changes
 * its field and then writes the whole file at once.
 */
package app.dalretor.market;

import app.dalretor.DalreTorClientConfig;
import app.dalretor.PrefsFile;
import app.dalretor.auction.HudColors;

import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Panel and market preferences, saved to {@code <config>/dalretor/ui-prefs.json} as the Gson form
 * of the public fields (the settings backup reads the file back by field name).
 */
public final class UiPrefs {
    /** Accents the panel and live-alert accent rows cycle through. */
    public static final int[] ACCENT_PRESETS = HudColors.PRESETS;
    /**
     * The order that cycleHighlight walks through.
     */
    private static final List<String> HIGHLIGHT_MODES = List.of("borders", "dim", "none");
    /**
     * Created at class load with the declared defaults; saved values arrive only when init runs.
     */
    public static final UiPrefs INSTANCE = new UiPrefs();
    /** Feature switches set on this device, applied to DalreTorClientConfig at start. */
    public Map<String, Boolean> localFeatures = new LinkedHashMap<>();
    /**
     * The active auction filters, edited by toggleFilter and clearFilters.
     */
    public EnumSet<AhFilters> filters = EnumSet.noneOf(AhFilters.class);
    /** "borders", "dim" or "none". */
    public String highlightMode = "borders";
    /**
     * Both accents start at the ninth preset, so HudColors.PRESETS needs at least nine entries.
     */
    public int accentColor = ACCENT_PRESETS[8];
    public int effectsAccent = ACCENT_PRESETS[8];
    public boolean showOrderPanel = true;
    public boolean autoOrderPriceLookup = false;
    public boolean abbreviatePlacePrice = true;
    /**
     * In percent, so 2.5 means 2.5% of the gross. This is the form OpportunityEngine.calculate
     * takes as sellFeePercent, which it accepts from 0 up to but not including 100.
     */
    public double marketSellFeePercent = 2.5;
    public boolean profitableFlipsOnly = false;
    public boolean freshFlipsOnly = false;
    public boolean cloudSync = true;
    public boolean panelsLocked = false;
    /** Dragged panel positions by AhPanelChrome.Id ordinal; -1 = automatic. */
    public int[] panelX = {-1, -1, -1};
    /**
     * Indexed the same way as panelX; resetPanelLayout restores three -1 slots in both.
     */
    public int[] panelY = {-1, -1, -1};
    public boolean effectsLocked = false;
    /** Live toast position; -1 = default. */
    public int effectsX = -1;
    public int effectsY = -1;
    /** Last unit price placed per item id. */
    public Map<String, Long> placePrices = new LinkedHashMap<>();

    private UiPrefs() {
    }

    /** Loads the saved file, then applies the stored feature switches. */
    public void init() {
        // Reading comes first, so the loop below sees the saved switches rather than the empty
        // default map.
        PrefsFile.read(this, "ui-prefs.json");
        // Each saved entry is replayed through setLocalFeature in its stored order.
        localFeatures.forEach(DalreTorClientConfig.INSTANCE::setLocalFeature);
    }

    public void save() {
        PrefsFile.write(this, "ui-prefs.json");
    }

    /** Sets the DalreTorClientConfig switch every reader checks, and keeps it for the next start. */
    public void setFeature(String name, boolean on) {
        // The live switch is set before the map and the file, so it changes even if saving then
        // fails.
        DalreTorClientConfig.INSTANCE.setLocalFeature(name, on);
        localFeatures.put(name, on);
        save();
    }

    public void toggleFilter(AhFilters filter) {
        // remove returns false when the filter was off, so this one call flips the filter either
        // way.
        if (!filters.remove(filter)) filters.add(filter);
        save();
    }

    public void clearFilters() {
        filters.clear();
        save();
    }

    public void cycleHighlight() {
        // An unrecognised stored mode has index -1, so (-1 + 1) % 3 = 0 and the cycle restarts at
        // "borders". "none" wraps to "borders" the same way.
        highlightMode = HIGHLIGHT_MODES.get((HIGHLIGHT_MODES.indexOf(highlightMode) + 1) % HIGHLIGHT_MODES.size());
        save();
    }

    /** The preset after {@code current} (RGB compared), or the first one. */
    public static int nextAccent(int current) {
        int index = 0;
        // The index becomes one past the matching preset, or the last match if presets
        // repeat. With no match it stays 0, which selects the first preset. The modulo
        // wraps the last preset back to the first.
        for (int c = 0; c < ACCENT_PRESETS.length; c++)
            if ((ACCENT_PRESETS[c] & 0xFFFFFF) == (current & 0xFFFFFF)) index = c + 1;
        // Only the low 24 bits are compared, so a colour that differs from a preset only in its
        // top byte still counts as that preset.
        return ACCENT_PRESETS[index % ACCENT_PRESETS.length];
    }

    public void cycleAccent() {
        // Only the panel accent cycles here; effectsAccent changes only through setEffectsAccent.
        accentColor = nextAccent(accentColor);
        save();
    }

    public void toggleLock() {
        panelsLocked = !panelsLocked;
        save();
    }

    public void resetPanelLayout() {
        // Fresh arrays of -1 hand every panel back to automatic placement.
        panelX = new int[]{-1, -1, -1};
        panelY = new int[]{-1, -1, -1};
        save();
    }

    public void toggleEffectsLock() {
        effectsLocked = !effectsLocked;
        save();
    }

    public void setEffectsPos(int x, int y) {
        effectsX = x;
        effectsY = y;
        save();
    }

    public void setEffectsAccent(int color) {
        effectsAccent = color;
        save();
    }

    public void rememberPlacePrice(String itemId, long unit) {
        // A later price for the same id replaces the earlier one and keeps that entry's place in
        // the map.
        placePrices.put(itemId, unit);
        save();
    }
}
