/*
 * Downloads images for rich-text assets on a two-thread background pool and caches them per asset
 * in an access-ordered map capped at 128 entries. image() returns the loaded image, or null while
 * the download is pending or after it failed. load() fetches the image, checks size, PNG signature
 * and dimensions, and shrinks it to at most 64 px per side. It then posts a task to the client,
 * which registers the texture only if that entry is still in the map. clear() passes every loaded
 * texture to method_4615 and empties the map.
 */
package app.dalretor.hud;

import app.dalretor.live.LiveRichText;

import java.io.InputStream;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import net.minecraft.class_1011;
import net.minecraft.class_1043;
import net.minecraft.class_2960;
import net.minecraft.class_310;

final class LiveImageCache {
    static final LiveImageCache INSTANCE = new LiveImageCache();
    /**
     * When a 129th distinct asset is added, the least recently requested entry is evicted.
     */
    private static final int LIMIT = 128;
    private final HttpClient http = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(4))
            .followRedirects(HttpClient.Redirect.NEVER)
            .build();
    /**
     * Two threads and a 32-slot queue; with AbortPolicy a 35th pending download makes execute
     * throw, which image() catches.
     */
    private final ThreadPoolExecutor io = new ThreadPoolExecutor(2, 2, 0, TimeUnit.SECONDS,
            new ArrayBlockingQueue<>(32),
            r -> {
                Thread t = new Thread(r, "DalreTor-Emote-Images");
                t.setDaemon(true);
                return t;
            },
            new ThreadPoolExecutor.AbortPolicy());

    record Image(class_2960 texture, int width, int height) {}

    /**
     * A placeholder is stored before the download starts, so repeated calls for the same asset do
     * not queue it again; image stays null if loading fails, and the asset is not retried until
     * evicted.
     */
    private static final class Entry {
        Image image;
    }

    /**
     * With access order on, get() moves an entry to the end, so the iterator's first key is the
     * least recently used one.
     */
    private final Map<LiveRichText.Asset, Entry> images = new LinkedHashMap<>(16, 0.75f, true);
    private long serial;

    Image image(class_310 client, LiveRichText.Asset asset) {
        Entry cached = images.get(asset);
        if (cached != null) return cached.image;
        Entry entry = new Entry();
        // The new entry is put first, so it sits last in the order and is not the one evicted.
        images.put(asset, entry);
        while (images.size() > LIMIT) {
            LiveRichText.Asset key = images.keySet().iterator().next();
            Entry old = images.remove(key);
            if (old.image != null) client.method_1531().method_4615(old.image.texture());
        }
        try {
            io.execute(() -> load(client, asset, entry));
        } catch (RejectedExecutionException ignored) {
            // download queue is full; this image stays unloaded
        }
        // A first request always returns null; callers draw fallback text until a later call finds
        // the image set.
        return null;
    }

    private void load(class_310 client, LiveRichText.Asset asset, Entry entry) {
        class_1011 image = null;
        try {
            HttpResponse<InputStream> response = http.send(HttpRequest.newBuilder(asset.uri())
                            .timeout(Duration.ofSeconds(6)).header("Accept", "image/png").GET().build(),
                    HttpResponse.BodyHandlers.ofInputStream());
            byte[] bytes;
            try (InputStream input = response.body()) {
                if (response.statusCode() != 200) throw new IllegalArgumentException();
                // One byte past the limit is read so that an oversized body fails the length check
                // below.
                bytes = input.readNBytes(256 * 1024 + 1);
            }
            // at most 256 KiB, PNG signature, then width/height from the IHDR chunk
            if (bytes.length < 24 || bytes.length > 256 * 1024
                    || ByteBuffer.wrap(bytes).getLong() != 0x89504E470D0A1A0AL) {
                throw new IllegalArgumentException();
            }
            ByteBuffer dimensions = ByteBuffer.wrap(bytes);
            int width = dimensions.getInt(16), height = dimensions.getInt(20);
            if (width < 1 || height < 1 || width > 512 || height > 512) throw new IllegalArgumentException();
            image = class_1011.method_49277(bytes);
            // Example: 200×100 gives scale 0.32 and a 64×32 copy; 512×10 gives 64×1.25, truncated
            // to 64×1, and Math.max keeps each side at least 1.
            if (width > 64 || height > 64) {
                double scale = 64d / Math.max(width, height);
                class_1011 small = new class_1011(Math.max(1, (int) (width * scale)),
                        Math.max(1, (int) (height * scale)), false);
                try {
                    image.method_4300(0, 0, width, height, small);
                } catch (RuntimeException failed) {
                    small.close();
                    throw failed;
                }
                image.close();
                image = small;
            }
            // Ownership passes to the posted task; nulling the local stops the finally block from
            // closing pixels the task will use.
            class_1011 ready = image;
            image = null;
            client.execute(() -> {
                // An entry evicted or cleared during the download no longer matches, so the pixels
                // are closed instead of registered.
                if (images.get(asset) != entry) {
                    ready.close();
                    return;
                }
                // serial is only advanced inside client-posted tasks, giving each registered
                // texture a distinct id.
                class_2960 id = class_2960.method_60655("dalretor", "live_images/" + serial++);
                try {
                    client.method_1531().method_4616(id, new class_1043(() -> "DalreTor stream image", ready));
                    entry.image = new Image(id, ready.method_4307(), ready.method_4323());
                } catch (RuntimeException failed) {
                    ready.close();
                }
            });
        } catch (Exception ignored) {
            // images are optional; a failed fetch just stays blank
        } finally {
            if (image != null) image.close();
        }
    }

    void clear(class_310 client) {
        for (Entry entry : images.values()) {
            if (entry.image != null) client.method_1531().method_4615(entry.image.texture());
        }
        images.clear();
    }
}
