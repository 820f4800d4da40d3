/*
 * Moves the open AH screen between pages and keeps an estimated current page number. next and prev
 * run navigate, which needs an open class_465 screen that AhGuiIndexer accepts. navigate clicks a
 * slot whose item looks like a page control, and if that fails it sends "ah next" or "ah prev".
 * goPage sends "ah <page>" directly. All three calls share one 350 ms throttle. The page counter
 * is moved on each successful send or click, and parseTitle can correct it from a screen title.
 */
package app.dalretor.market;

import app.dalretor.AhGuiIndexer;
import app.dalretor.ClientGui;
import app.dalretor.ClientMessages;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.class_1703;
import net.minecraft.class_1713;
import net.minecraft.class_1735;
import net.minecraft.class_1799;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_465;

/**
 * Navigate the AH GUI pages — clicks the next/prev control in the open chest,
 * falling back to {@code /ah next|prev}.
 */
public final class AhPageNav {

    public static final AhPageNav INSTANCE = new AhPageNav();

    /**
     * The time of the last attempt, shared by goPage and navigate. It is stamped before the
     * attempt runs, so even an attempt that fails blocks others for 350 ms.
     */
    private long lastNavMs;
    /**
     * An estimate that is never below 1. It is moved when a click or command is sent, without
     * checking that the page changed.
     */
    private int knownPage = 1;

    private AhPageNav() {}

    public int knownPage() {
        return Math.max(1, knownPage);
    }

    public void setKnownPage(int page) {
        this.knownPage = Math.max(1, page);
    }

    public void parseTitle(String title) {
        if (title == null || title.isBlank()) {
            return;
        }
        // Removes each section sign together with the character after it, so formatting codes
        // cannot break the digits apart.
        String t = title.replaceAll("\u00a7.", "");
        // Case-insensitive, and takes the first match. For example, "Auction (Page 2/5)" sets the
        // page to 2, and so do "page#2" and "PAGE: 2".
        Matcher m = Pattern.compile("(?i)page\\s*[#:]?\\s*(\\d+)").matcher(t);
        if (m.find()) {
            try {
                // A number too long for an int throws here and leaves knownPage unchanged.
                knownPage = Math.max(1, Integer.parseInt(m.group(1)));
            } catch (NumberFormatException ignored) {
            }
        }
    }

    public boolean prev(class_310 client) {
        return navigate(client, false);
    }

    public boolean next(class_310 client) {
        return navigate(client, true);
    }

    /**
     * Jump to an exact AH page with the {@code /ah <page>} command.
     */
    public boolean goPage(class_310 client, int page) {
        if (client == null || client.field_1724 == null) {
            return false;
        }
        int target = Math.max(1, page);
        long now = System.currentTimeMillis();
        if (now - lastNavMs < 350L) {
            return false;
        }
        lastNavMs = now;
        // The target is recorded before the send, so it stays even if the send below fails.
        knownPage = target;
        try {
            if (client.method_1562() == null) {
                return false;
            }
            client.method_1562().method_45730("ah " + target);
            ClientMessages.overlay(client.field_1724,
                    class_2561.method_43470("§dDalreTor §7AH page §f" + target));
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    private boolean navigate(class_310 client, boolean forward) {
        if (client == null || client.field_1724 == null) {
            return false;
        }
        long now = System.currentTimeMillis();
        if (now - lastNavMs < 350L) {
            return false;
        }
        lastNavMs = now;

        // Any screen other than a class_465 returns false, yet still uses up the throttle window
        // stamped above.
        if (ClientGui.screen(client) instanceof class_465<?> screen) {
            if (!AhGuiIndexer.isAhScreen(screen)) {
                return false;
            }
            int slot = findNavSlot(screen, forward);
            if (slot >= 0 && clickSlot(client, screen, slot)) {
                // Going back from page 1 keeps the counter at 1.
                knownPage = Math.max(1, knownPage + (forward ? 1 : -1));
                ClientMessages.overlay(client.field_1724,
                        class_2561.method_43470("§dDalreTor §7" + (forward ? "next" : "prev") + " page §8· §f" + knownPage));
                return true;
            }
            // Used when no control slot is found or the click fails; the overlay marks the page
            // with "~" because the command's effect is not checked.
            try {
                if (client.method_1562() != null) {
                    String cmd = forward ? "ah next" : "ah prev";
                    client.method_1562().method_45730(cmd);
                    knownPage = Math.max(1, knownPage + (forward ? 1 : -1));
                    ClientMessages.overlay(client.field_1724,
                            class_2561.method_43470("§dDalreTor §7" + cmd + " §8· page ~" + knownPage));
                    return true;
                }
            } catch (Exception ignored) {
            }
            ClientMessages.overlay(client.field_1724,
                    class_2561.method_43470("§cDalreTor §7couldn't find AH " + (forward ? "next" : "prev") + " button"));
            return false;
        }
        return false;
    }

    /**
     * Returns the first slot whose name clearly means the wanted direction. Failing that, it
     * returns the last slot with a loose hint such as "next", "prev" or "back", or -1 when none is
     * found. The index is a position in field_7761 and is passed on as the click slot id.
     */
    private int findNavSlot(class_465<?> screen, boolean forward) {
        class_1703 menu = screen.method_17577();
        int best = -1;
        for (int i = 0; i < menu.field_7761.size(); i++) {
            class_1735 slot = menu.field_7761.get(i);
            class_1799 stack = slot.method_7677();
            if (stack == null || stack.method_7960()) {
                continue;
            }
            String name = ItemStacks.stripFormatting(ItemStacks.prettyName(stack)).toLowerCase();
            String id = ItemStacks.idOf(stack);
            boolean isNext = name.contains("next page") || name.equals("next")
                    || (name.contains("next") && name.contains("page"));
            boolean isPrev = name.contains("previous page") || name.contains("prev page")
                    || name.equals("previous") || name.equals("prev") || name.equals("back")
                    || (name.contains("previous") && name.contains("page"));
            // Unnamed arrows: right side counts as next, left side as previous
            if (!isNext && !isPrev && (id.contains("arrow") || id.equals("spectral_arrow"))) {
                if (forward && slot.field_7873 > 80) {
                    isNext = true;
                }
                if (!forward && slot.field_7873 < 80) {
                    isPrev = true;
                }
            }
            if (forward && isNext) {
                return i;
            }
            if (!forward && isPrev) {
                return i;
            }
            // Loose matches such as "Next →" are only a fallback. Any later clear match still
            // returns at once.
            if (forward && name.contains("next")) {
                best = i;
            }
            if (!forward && (name.contains("prev") || name.contains("back"))) {
                best = i;
            }
        }
        return best;
    }

    private boolean clickSlot(class_310 client, class_465<?> screen, int slotIndex) {
        return leftClickSlot(client, screen, slotIndex);
    }

    /** Left-click a container slot via the interaction manager. */
    public static boolean leftClickSlot(class_310 client, class_465<?> screen, int slotIndex) {
        try {
            class_1703 menu = screen.method_17577();
            // Indices outside the slot list fail before any click is sent.
            if (slotIndex < 0 || slotIndex >= menu.field_7761.size()) {
                return false;
            }
            if (client.field_1761 == null || client.field_1724 == null) {
                return false;
            }
            // Sends a click with button 0 and action field_7790 on the menu's field_7763 id. A
            // true result means the click was sent, not that the page changed.
            client.field_1761.method_2906(menu.field_7763, slotIndex, 0, class_1713.field_7790, client.field_1724);
            return true;
        } catch (Throwable ignored) {
            return false;
        }
    }
}
