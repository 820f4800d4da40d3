/*
 * Cuts text into plain runs and emote pieces by looking up each word in the event's emotes map,
 * keeping only http(s) image addresses. It also splits text into grapheme clusters, so callers cut
 * on whole characters.
 */
package app.dalretor.live;

import app.dalretor.payments.LiveQueue;

import java.net.URI;
import java.text.BreakIterator;
import java.util.ArrayList;
import java.util.List;

/** Splits live text into plain runs and the event's emotes, whose images the alert draws in place. */
public final class LiveRichText {
    private LiveRichText() {}

    /** An emote image; the image cache keys on it. */
    public record Asset(URI uri) {}

    /** A run of text, or one emote ({@code asset} non-null) whose text is its fallback. */
    public record Piece(String text, Asset asset) {}

    /**
     * Whitespace-separated words that name one of the event's emotes (with an http(s) address)
     * become emote pieces; everything between them stays text.
     */
    public static Iterable<Piece> pieces(String text, LiveQueue.Event event) {
        List<Piece> pieces = new ArrayList<>();
        StringBuilder run = new StringBuilder();
        // The lookarounds keep each whitespace character as its own element, so joining the pieces
        // rebuilds the text exactly. For example, "hi  Kappa" gives "hi", " ", " ", "Kappa".
        for (String word : text.split("(?<=\\s)|(?=\\s)")) {
            // A word must equal an emote key exactly. With no event, everything stays text.
            Asset asset = event == null ? null : asset(event.emotes().get(word));
            if (asset == null) { run.append(word); continue; }
            // The pending text run is flushed first, so pieces keep their order.
            if (!run.isEmpty()) pieces.add(new Piece(run.toString(), null));
            run.setLength(0);
            pieces.add(new Piece(word, asset));
        }
        if (!run.isEmpty()) pieces.add(new Piece(run.toString(), null));
        return pieces;
    }

    private static Asset asset(String address) {
        if (address == null) return null;
        try {
            URI uri = URI.create(address);
            // Only http and https count. A relative address has no scheme, so it stays text, as do
            // other schemes and addresses that do not parse.
            return "https".equals(uri.getScheme()) || "http".equals(uri.getScheme()) ? new Asset(uri) : null;
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    public static String fallback(Piece piece) {
        return piece.text();
    }

    /** The grapheme clusters of the text, so that cutting it never splits a combined character. */
    public static Iterable<String> graphemes(String text) {
        List<String> clusters = new ArrayList<>();
        BreakIterator it = BreakIterator.getCharacterInstance();
        it.setText(text);
        // Each pair of neighbouring boundaries gives one cluster. An empty text yields none.
        for (int start = it.first(), end = it.next(); end != BreakIterator.DONE; start = end, end = it.next())
            clusters.add(text.substring(start, end));
        return clusters;
    }
}
