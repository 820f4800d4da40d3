/*
 * Draws one line of live-event text left to right, stopping with an ellipsis when the next piece
 * would pass maxWidth. Asset pieces are drawn as images from LiveImageCache when the emote-images
 * preference is on and the image has loaded. Otherwise the piece's fallback text is drawn one
 * grapheme at a time. platform() draws a 10 px icon only for four known platform names and reports
 * whether it drew one.
 */
package app.dalretor.hud;

import app.dalretor.auction.AuctionPrefs;
import app.dalretor.live.LiveRichText;
import app.dalretor.payments.LiveQueue;

import java.util.Set;

import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_332;

final class LiveTextRenderer {
    private LiveTextRenderer() {}

    static boolean platform(class_332 g, String platform, int x, int y) {
        if (!Set.of("twitch", "kick", "youtube", "tiktok").contains(platform)) return false;
        g.method_70845(class_2960.method_60655("dalretor", "textures/gui/platforms/" + platform + ".png"),
                x, y, x + 10, y + 10, 0f, 1f, 0f, 1f);
        return true;
    }

    static void text(class_310 client, class_332 g, String text, LiveQueue.Event event, int x, int y,
                     int maxWidth, int color) {
        int right = x + maxWidth;
        int ellipsisWidth = client.field_1772.method_1727("…");
        for (LiveRichText.Piece part : LiveRichText.pieces(text, event)) {
            LiveImageCache.Image image = part.asset() != null && AuctionPrefs.INSTANCE.liveEmoteImages
                    ? LiveImageCache.INSTANCE.image(client, part.asset()) : null;
            if (image != null) {
                // Images are 10 px tall and as wide as their aspect ratio gives, clamped to 5–30:
                // 20×10 gives 20 px, 100×10 gives 30.
                int size = Math.clamp(Math.round(10f * image.width() / image.height()), 5, 30);
                // The extra pixel is the gap left after each image.
                if (x + size + 1 > right) {
                    // The ellipsis is pulled left so it ends at the right edge, unless x is
                    // already further left.
                    g.method_51433(client.field_1772, "…", Math.min(x, right - ellipsisWidth), y, color, true);
                    return;
                }
                g.method_70845(image.texture(), x, y - 1, x + size, y + 9, 0f, 1f, 0f, 1f);
                x += size + 1;
                continue;
            }
            // Measuring whole grapheme clusters keeps multi-code-point characters from being split
            // at the cut-off.
            for (String cluster : LiveRichText.graphemes(LiveRichText.fallback(part))) {
                int width = client.field_1772.method_1727(cluster);
                if (x + width > right) {
                    g.method_51433(client.field_1772, "…", Math.min(x, right - ellipsisWidth), y, color, true);
                    return;
                }
                g.method_51433(client.field_1772, cluster, x, y, color, true);
                x += width;
            }
        }
    }
}
