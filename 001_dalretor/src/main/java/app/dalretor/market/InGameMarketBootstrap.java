/*
 * Wires the market features into the client. It loads the local market store and UI preferences,
 * adds price lines to item tooltips, and attaches input, render and probe listeners to each screen
 * as it initializes. A first set of listeners, on every screen, freezes input while an order price
 * refresh is active and feeds the order-flow probe. A second set, only on order or search menus of
 * the class_465 type, sends clicks, keys, characters, drags and releases to the order and search
 * overlays through the dispatch helpers.
 */
package app.dalretor.market;

import app.dalretor.AhGuiIndexer;
import app.dalretor.DalreTorClientConfig;
import app.dalretor.DalreTorMod;
import app.dalretor.ScreenCharacterEvents;

import net.fabricmc.fabric.api.client.item.v1.ItemTooltipCallback;
import net.fabricmc.fabric.api.client.screen.v1.ScreenEvents;
import net.fabricmc.fabric.api.client.screen.v1.ScreenKeyboardEvents;
import net.fabricmc.fabric.api.client.screen.v1.ScreenMouseEvents;

/** Registers in-game AH / orders / local-db features on the Minecraft client. */
public final class InGameMarketBootstrap {
    /**
     * Holds only static registration code, so it is never instantiated.
     */
    private InGameMarketBootstrap() {
    }

    /**
     * Returns the allow flag for a click, where false keeps the screen from handling it. The Your
     * Orders test runs first, so a screen that also counts as a search menu goes only to the order
     * overlay. On search menus the && stops early: when the side panel returns false, the search
     * overlay never sees the click. Any other screen gets true.
     */
    private static boolean dispatchOverlayClick(
            net.minecraft.class_437 screen, net.minecraft.class_11909 event
    ) {
        if (AhGuiIndexer.isYourOrdersScreen(screen)) {
            return OrderPlaceOverlay.INSTANCE.onClick(screen, event);
        }
        if (AhGuiIndexer.isSearchMenu(screen)) {
            return AhSidePanel.INSTANCE.onClick(screen, event) && AhSearchOverlay.INSTANCE.onClick(screen, event);
        }
        return true;
    }

    /**
     * Routes keys like clicks, except that on search menus only the search overlay gets them; the
     * side panel has no key handler here.
     */
    private static boolean dispatchOverlayKey(
            net.minecraft.class_437 screen, net.minecraft.class_11908 event
    ) {
        if (AhGuiIndexer.isYourOrdersScreen(screen)) {
            return OrderPlaceOverlay.INSTANCE.onKey(screen, event);
        }
        if (AhGuiIndexer.isSearchMenu(screen)) {
            return AhSearchOverlay.INSTANCE.onKey(screen, event);
        }
        return true;
    }

    /**
     * Routes character input the same way as keys: the order overlay on Your Orders, the search
     * overlay on search menus, and true elsewhere.
     */
    private static boolean dispatchOverlayChar(
            net.minecraft.class_437 screen, net.minecraft.class_11905 event
    ) {
        if (AhGuiIndexer.isYourOrdersScreen(screen)) {
            return OrderPlaceOverlay.INSTANCE.onChar(screen, event);
        }
        if (AhGuiIndexer.isSearchMenu(screen)) {
            return AhSearchOverlay.INSTANCE.onChar(screen, event);
        }
        return true;
    }

    public static void register() {
        // Reset character-event state before each screen initializes.
        ScreenEvents.BEFORE_INIT.register((client, screen, w, h) -> ScreenCharacterEvents.reset(screen));
        // Both stores are initialized before the log line below, which reads the store size.
        MarketLocalDb.INSTANCE.init();
        UiPrefs.INSTANCE.init();

        DalreTorMod.LOGGER.info(
                "DalreTor market · AH search={} · sidePanel={} · book={} · sync={}",
                DalreTorClientConfig.INSTANCE.ahSearch,
                DalreTorClientConfig.INSTANCE.ahSidePanel,
                MarketLocalDb.INSTANCE.size(),
                DalreTorClientConfig.INSTANCE.syncToSite
        );

        ItemTooltipCallback.EVENT.register((stack, ctx, type, lines) -> {
            // The flag is read on every tooltip build, so a config change takes effect without
            // registering again.
            if (!app.dalretor.DalreTorClientConfig.INSTANCE.hoverTooltips) return;
            try {
                var mc = net.minecraft.class_310.method_1551();
                net.minecraft.class_437 screen = app.dalretor.ClientGui.screen(mc);
                boolean ordersMenu = AhGuiIndexer.isOrderMenu(screen);
                // Stacks in an order menu get the order-specific lines; every other screen uses
                // the general lines.
                java.util.List<net.minecraft.class_2561> extra = ordersMenu
                        ? SimplePriceLines.forOrderStack(stack)
                        : SimplePriceLines.forStack(stack);
                if (extra == null || extra.isEmpty()) return;
                // A line from method_43473 goes ahead of the price lines, and only when there is
                // at least one line to add.
                lines.add(net.minecraft.class_2561.method_43473());
                lines.addAll(extra);
            } catch (Throwable t) {
                DalreTorMod.LOGGER.debug("DalreTor tooltip skip: {}", t.toString());
            }
        });

        // Block input while an order price refresh runs; Escape cancels it.
        ScreenEvents.AFTER_INIT.register((client, screen, w, h) -> {
            // While a refresh is active, only onRefreshClick decides whether a click gets through;
            // otherwise this listener always allows it.
            ScreenMouseEvents.allowMouseClick(screen).register((scr, event) ->
                    !OrderPriceRefresh.active() || OrderPlaceOverlay.INSTANCE.onRefreshClick(scr, event));
            ScreenKeyboardEvents.allowKeyPress(screen).register((scr, event) -> {
                if (!OrderPriceRefresh.active()) return true;
                // The key is swallowed either way while a refresh runs, including the key that
                // cancels it.
                if (event.method_74231()) OrderPriceRefresh.cancel(client);
                return false;
            });
            ScreenCharacterEvents.allow(screen).register((scr, event) ->
                    !OrderPriceRefresh.active());
            ScreenMouseEvents.allowMouseDrag(screen).register((scr, event, dx, dy) ->
                    !OrderPriceRefresh.active());
            ScreenMouseEvents.allowMouseScroll(screen).register((scr, x, y, hor, ver) ->
                    !OrderPriceRefresh.active());
            // Order-flow probe hooks for this screen.
            OrderFlowProbe.INSTANCE.onScreenInit(client, screen);
            ScreenEvents.afterRender(screen).register((scr, ctx, mouseX, mouseY, delta) ->
                    OrderPlaceOverlay.INSTANCE.render(client, ctx, mouseX, mouseY));
            // Fabric runs a screen's allow listeners in order and stops at the first false, so
            // while a refresh blocks input these probe listeners, registered after the refresh
            // gates, do not see the blocked events. They always return true, so they only observe.
            ScreenMouseEvents.allowMouseClick(screen).register((scr, event) -> {
                OrderFlowProbe.INSTANCE.onClick(scr, event);
                return true;
            });
            ScreenKeyboardEvents.allowKeyPress(screen).register((scr, event) -> {
                OrderFlowProbe.INSTANCE.onKey(scr, event);
                return true;
            });
            ScreenCharacterEvents.allow(screen).register((scr, event) -> {
                OrderFlowProbe.INSTANCE.onChar(scr, event);
                return true;
            });
        });

        ScreenEvents.AFTER_INIT.register((client, screen, w, h) -> {
            // Only screens of the class_465 type that are an order or search menu get the overlay
            // hooks; every other screen keeps just the listeners above.
            if (!(screen instanceof net.minecraft.class_465<?>)) return;
            boolean ordersMenu = AhGuiIndexer.isOrderMenu(screen);
            boolean searchMenu = AhGuiIndexer.isSearchMenu(screen);
            if (!ordersMenu && !searchMenu) return;

            // A null title is logged as an empty string.
            String title = screen.method_25440() != null ? screen.method_25440().getString() : "";
            if (ordersMenu) {
                DalreTorMod.LOGGER.info("Orders hooks attached · your={} · title='{}'",
                        AhGuiIndexer.isYourOrdersScreen(screen), title);
            } else {
                DalreTorMod.LOGGER.info("Search panel attached · prefix={} · title='{}'",
                        AhGuiIndexer.searchCommandPrefix(screen), title);
            }

            // The screen type is rechecked on each frame. The Place Order panel is drawn by the
            // listener on every screen above, so Your Orders draws nothing more here.
            ScreenEvents.afterRender(screen).register((scr, ctx, mouseX, mouseY, delta) -> {
                // The side panel is drawn after the search overlay, so it lands on top where the
                // two overlap.
                if (AhGuiIndexer.isSearchMenu(scr)) {
                    AhSearchOverlay.INSTANCE.render(client, ctx, mouseX, mouseY);
                    AhSidePanel.INSTANCE.render(client, ctx, mouseX, mouseY);
                }
            });

            ScreenKeyboardEvents.allowKeyPress(screen).register((scr, event) ->
                    dispatchOverlayKey(scr, event));

            // Char routing for the orders and search overlays
            ScreenCharacterEvents.allow(screen).register((scr, event) ->
                    dispatchOverlayChar(scr, event));

            ScreenMouseEvents.allowMouseClick(screen).register((scr, event) ->
                    dispatchOverlayClick(scr, event));

            ScreenMouseEvents.allowMouseDrag(screen).register((scr, event, dx, dy) -> {
                // Drag coordinates come from UiInput against the screen captured at init. As with
                // clicks, Your Orders wins over search, and the search overlay is skipped when the
                // side panel returns false.
                if (AhGuiIndexer.isYourOrdersScreen(scr)) return OrderPlaceOverlay.INSTANCE.onDrag(scr, app.dalretor.UiInput.x(screen, event), app.dalretor.UiInput.y(screen, event));
                if (AhGuiIndexer.isSearchMenu(scr)) return AhSidePanel.INSTANCE.onDrag(scr, app.dalretor.UiInput.x(screen, event), app.dalretor.UiInput.y(screen, event))
                        && AhSearchOverlay.INSTANCE.onDrag(scr, app.dalretor.UiInput.x(screen, event), app.dalretor.UiInput.y(screen, event));
                return true;
            });
            // Release goes to both overlays on every hooked screen, whatever its current type, and
            // is never blocked, so a drag that began in either overlay always ends.
            ScreenMouseEvents.allowMouseRelease(screen).register((scr, event) -> {
                OrderPlaceOverlay.INSTANCE.onRelease();
                AhSearchOverlay.INSTANCE.onRelease();
                return true;
            });
        });
    }
}
