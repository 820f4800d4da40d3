/*
 * Maps each exact row label of the settings screens to its help sentence. The table is built once
 * when the class loads, and text is its only way out, so a row with no entry simply shows no help
 * line.
 */
package app.dalretor;

import java.util.Map;

/** The help line shown when the pointer rests on a row of the settings screens. */
public final class SettingHelp {
    /**
     * Keys must equal the row labels character for character, case included: "Auction sounds" and
     * "Auction Sounds" are two separate entries with the same text. Map.ofEntries builds an
     * immutable map and throws at class initialization if two entries share a key, so a new label
     * must not repeat an existing one. Map.entry also rejects null keys and values. Non-ASCII
     * characters such as − and × must match exactly too, and renaming a row elsewhere drops its
     * help unless the key changes with it.
     */
    private static final Map<String, String> HELP = Map.ofEntries(
            // DalreTor Settings: Market
            Map.entry("Market book / flips / crafts", "Open the local price book with its orders, flips and crafts after fees."),
            Map.entry("Community market status", "Open the community market: shared observations and quotes."),
            Map.entry("Observed price collection", "Auction and order pages you open are always read into the local price book."),
            Map.entry("Search panel", "Show the search panel beside auction and order menus."),
            Map.entry("Price tooltips", "Add the known going price to item tooltips."),
            Map.entry("Auction market side panel", "Show the market side panel beside auction menus."),
            Map.entry("AH sale fee (%)", "The auction house fee taken from a sale; flips count it. Click − or + to move it by 0.5."),
            Map.entry("Show profitable flips only", "List only flips that still make money after the fee."),
            Map.entry("Require both quotes within 30m", "List only flips whose buy and sell prices were both seen in the last 30 minutes."),
            // Orders
            Map.entry("Show Place Order panel", "Show the Place Order panel on Your Orders."),
            Map.entry("Look up price on item selection", "Look up the current order price when an item is chosen."),
            Map.entry("Compact order prices (K/M/B)", "Write order prices short, such as 2.5K, 1M or 3B."),
            Map.entry("Price source", "Order prices come from the server's order listings only."),
            Map.entry("Unknown quote", "When no price is known, type the price yourself."),
            Map.entry("Manual price edits", "A price you typed is kept when a lookup finishes."),
            // Style
            Map.entry("Lock market / order panels", "Stop the market and order panels from being dragged."),
            Map.entry("Highlight", "How listings that match the search are marked: borders, dim, none or hide."),
            Map.entry("Panel accent", "Switch the panels to the next accent colour."),
            Map.entry("Reset panel positions", "Move every panel back to its first place."),
            Map.entry("Armor HUD", "Show worn armour with its durability beside the hotbar."),
            Map.entry("Soft enchantment glint", "Draw a softer glint on enchanted items."),
            Map.entry("Lock live effect toasts", "Stop live alert toasts from being dragged."),
            Map.entry("Use panel accent for live UI", "Give the live alerts and the auction HUD the panel accent colour."),
            // Live
            Map.entry("Stream connections / viewer events", "Connect stream accounts and manage the queue of viewer events."),
            Map.entry("Live alerts / anti-spam filters", "Choose which viewer events make alerts, per platform."),
            Map.entry("Live alerts / sound / appearance", "Alert duration, size, sound, particles and text."),
            Map.entry("Payments / repayment / notifications", "Payment history, repay buttons and payment notifications."),
            Map.entry("Auction setup / all auction options", "Set up and run a live auction."),
            Map.entry("Payment / auction detailed settings", "Every chat, payment and auction HUD option."),
            Map.entry("Live effects", "Show live alerts with sounds and particles."),
            Map.entry("Payment dock", "Show incoming payments in a dock on screen."),
            Map.entry("Auto-next stream events", "Move on to the next viewer event by itself."),
            Map.entry("Manual queue panel", "Show the panel of waiting viewer events."),
            Map.entry("Auction sounds", "Play sounds for bids, the last seconds and the winner."),
            Map.entry("Auction effects", "Show particles and flashes for bids and the winner."),
            Map.entry("Lock auction HUD", "Stop the auction HUD from being dragged."),
            Map.entry("Rainbow auction accent", "Cycle the auction HUD through the colours."),
            Map.entry("Queue gifts", "Put viewer gifts in the event queue."),
            Map.entry("Queue follows", "Put new followers in the event queue."),
            Map.entry("Queue chat", "Put viewer chat messages in the event queue."),
            Map.entry("Save live chat locally", "Keep queued live chat on this computer for up to one hour."),
            Map.entry("Configured Discord notifications", "Post auction cards to the Discord webhook or bot set up for it."),
            // Auction setup
            Map.entry("Duration", "How long a round lasts, in seconds."),
            Map.entry("Minimum Bid", "Payments below this amount are not bids."),
            Map.entry("Stream delay", "A payment in the last seconds extends the round by this much, so stream viewers can still bid."),
            Map.entry("Notes", "A short note shown on the auction HUD."),
            Map.entry("Items in auction", "The lots of the round. Click one to take it out."),
            Map.entry("Hide ##### Messages", "Hide the ##### divider lines in chat."),
            Map.entry("Color Payments (Green/Red)", "Colour money you receive green and money you send red in chat."),
            Map.entry("Payment notifications", "Show incoming payments in a dock on screen."),
            Map.entry("Chat [1:1]/[2×] one-click", "A click on [1:1] or [2×] pays back at once instead of filling the chat box."),
            Map.entry("Illuminate Border", "Light up the auction HUD's border."),
            Map.entry("Auction Sounds", "Play sounds for bids, the last seconds and the winner."),
            Map.entry("Auction Effects", "Show particles and flashes for bids and the winner."),
            Map.entry("Auction Cards", "Post each round to Discord as a card that updates with the bids."),
            Map.entry("Footer ticker", "Show a scrolling line at the foot of the auction HUD."),
            Map.entry("Footer line", "The text of the footer ticker. Press Enter to save; empty brings back the default."),
            Map.entry("HUD Color", "The accent colour of the auction HUD."),
            Map.entry("Opacity", "How solid the auction HUD's background is."),
            Map.entry("Size", "The size of the auction HUD."),
            Map.entry("Rainbow Mode", "Cycle the auction HUD through the colours."),
            Map.entry("Fade Mode", "Fade the auction HUD's colours."),
            Map.entry("Winner: HUD TPA/ORDERS", "Reach the winner with the TPA and ORDERS buttons on the HUD."),
            Map.entry("Max Purchase Amount", "Auction listings above this price cannot be clicked. 0 turns it off."),
            Map.entry("Hide Payments Below", "Payments to you below this amount are hidden from chat. 0 turns it off."));

    /**
     * Never instantiated; all access is static.
     */
    private SettingHelp() {}

    /** The help line for a row label, or null for a label without one. */
    public static String text(String rowLabel) {
        // The null test is needed because a Map.ofEntries map throws NullPointerException on
        // get(null); for example, text(null) gives null, text("Size") gives the size line, and
        // text("size") gives null.
        return rowLabel == null ? null : HELP.get(rowLabel);
    }
}
