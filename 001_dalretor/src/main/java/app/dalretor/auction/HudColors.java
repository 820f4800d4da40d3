/*
 * Holds the HUD accent palette and the colour maths its border uses. sampleFamily turns an ARGB
 * accent into hue, saturation and value, swings hue and brightness by a phase, and rebuilds the
 * colour through hsvToRgb. blend mixes two ARGB colours channel by channel. Every method is static
 * and keeps no state.
 */
package app.dalretor.auction;

/**
 * Accent colours of the auction HUD and the colour maths of its glowing border.
 */
public final class HudColors {
    /** ARGB accents of the 8×3 colour grid, by hue, then pastel and deep rows. */
    public static final int[] PRESETS = {
            0xFFFF5C8A, 0xFFFF7A45, 0xFFFFC23D, 0xFF7CE85A, 0xFF3DDCB4, 0xFF3DB8FF, 0xFF6C7BFF, 0xFFB36CFF,
            0xFFFFB3C6, 0xFFFFC9A8, 0xFFFFE7A3, 0xFFC8F5B4, 0xFFAEF0DF, 0xFFA8DDFF, 0xFFC2C8FF, 0xFFE0C2FF,
            0xFFC2185B, 0xFFD84315, 0xFFF9A825, 0xFF2E7D32, 0xFF00897B, 0xFF1565C0, 0xFF3949AB, 0xFF7B1FA2,
    };

    private HudColors() {
    }

    /**
     * A colour of the accent's family at phase t in [0, 1): the hue swings ±0.05 and the
     * brightness ±15 % around the accent, once per cycle. Returns 0xFFRRGGBB.
     */
    public static int sampleFamily(int accent, float t) {
        // Alpha is ignored; each colour byte is scaled to 0..1.
        float r = (accent >> 16 & 0xFF) / 255f, g = (accent >> 8 & 0xFF) / 255f, b = (accent & 0xFF) / 255f;
        float max = Math.max(r, Math.max(g, b)), min = Math.min(r, Math.min(g, b)), d = max - min;
        // The hue depends on which channel is largest, and grey (d == 0) gets hue 0. For example,
        // pure blue (r=g=0, b=1) takes the last branch: (0 + 4) / 6 = 2/3.
        float h = d == 0 ? 0 : max == r ? ((g - b) / d) / 6f : max == g ? ((b - r) / d + 2) / 6f : ((r - g) / d + 4) / 6f;
        float s = max == 0 ? 0 : d / max;
        double wave = Math.PI * 2 * t;
        // At t = 0 the cosine is 1, so brightness is 1.15 × max, clamped to 1. At t = 0.5 it falls
        // to 0.85 × max.
        float v = Math.clamp(max * (1f + 0.15f * (float) Math.cos(wave)), 0f, 1f);
        // The shifted hue can fall below 0 or rise above 1; hsvToRgb wraps it. At t = 0.25 the
        // sine is 1, so the hue is +0.05.
        return 0xFF000000 | hsvToRgb(h + 0.05f * (float) Math.sin(wave), s, v);
    }

    /** Each ARGB channel moved from a towards b by t (0 = a, 1 = b). */
    public static int blend(int a, int b, float t) {
        float k = Math.clamp(t, 0f, 1f);
        int out = 0;
        // The four passes cover the blue, green, red and alpha bytes in turn.
        for (int shift = 0; shift < 32; shift += 8) {
            int ca = a >>> shift & 0xFF, cb = b >>> shift & 0xFF;
            // Because k is clamped, every channel stays within 0..255. For example, ca=0, cb=255
            // and k=0.5 give round(127.5) = 128.
            out |= Math.round(ca + (cb - ca) * k) << shift;
        }
        return out;
    }

    /** Hue (wraps), saturation and value in [0, 1] to 0xRRGGBB. */
    public static int hsvToRgb(float h, float s, float v) {
        // The hue wraps into [0, 6). For example, h = -0.05 becomes 0.95, which gives hue 5.7 and
        // sector 5.
        float hue = (h - (float) Math.floor(h)) * 6f;
        // A tiny negative h can make h - floor(h) round to 1.0 in float; % 6 then folds the
        // resulting 6 back to sector 0.
        int sector = (int) hue % 6;
        float f = hue - (int) hue;
        float p = v * (1 - s), q = v * (1 - s * f), u = v * (1 - s * (1 - f));
        float[] rgb = switch (sector) {
            case 0 -> new float[]{v, u, p};
            case 1 -> new float[]{q, v, p};
            case 2 -> new float[]{p, v, u};
            case 3 -> new float[]{p, q, v};
            case 4 -> new float[]{u, p, v};
            default -> new float[]{v, p, q};
        };
        return Math.round(rgb[0] * 255) << 16 | Math.round(rgb[1] * 255) << 8 | Math.round(rgb[2] * 255);
    }
}
