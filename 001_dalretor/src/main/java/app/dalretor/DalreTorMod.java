/*
 * Wires every subsystem to the client. One end-of-tick handler drives the per-tick work, one HUD
 * callback draws the overlays, and a stopping hook closes the account runtime. During
 * initialization, saved preferences load, the chat and purchase hooks register, and a stored
 * licence key is checked.
 */
package app.dalretor;

import app.dalretor.account.AccountRuntime;
import app.dalretor.auction.AhBuyGuard;
import app.dalretor.auction.AuctionPrefs;
import app.dalretor.auction.ChatPaymentFilter;
import app.dalretor.auction.HostAuctionHud;
import app.dalretor.auction.HostAuctionSession;
import app.dalretor.auction.LiveEventDock;
import app.dalretor.auction.PayBackDock;
import app.dalretor.hud.ArmorHudOverlay;
import app.dalretor.hud.ClientLiveEffects;
import app.dalretor.live.LiveRuntime;
import app.dalretor.market.AhAutoFlip;
import app.dalretor.market.AhSearchOverlay;
import app.dalretor.market.InGameMarketBootstrap;
import app.dalretor.market.OrderFlowProbe;
import app.dalretor.market.OrderPlaceOverlay;
import app.dalretor.payments.PaymentPreferences;
import app.dalretor.payments.PaymentRuntime;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLifecycleEvents;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.keybinding.v1.KeyBindingHelper;
import net.fabricmc.fabric.api.client.rendering.v1.HudRenderCallback;
import net.minecraft.class_304;
import net.minecraft.class_310;

import org.lwjgl.glfw.GLFW;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** The client entrypoint: registers the mod's parts with the game. */
public final class DalreTorMod implements ClientModInitializer {
    /**
     * Shared logger that other classes of the mod use for their warnings and debug lines.
     */
    public static final Logger LOGGER = LoggerFactory.getLogger("DalreTor");

    @Override
    public void onInitializeClient() {
        // The settings screen has no other way in.
        class_304 settingsKey = KeyBindingHelper.registerKeyBinding(new class_304("key.dalretor.settings", GLFW.GLFW_KEY_K, "key.categories.dalretor"));
        InGameMarketBootstrap.register();
        // Handlers run once per client tick in this fixed order; for example, AhGuiIndexer ticks
        // before AhSearchOverlay in the same tick, and the settings key is polled last.
        ClientTickEvents.END_CLIENT_TICK.register(client -> {
            AhGuiIndexer.INSTANCE.tick(client);
            AhSearchOverlay.INSTANCE.tick(client);
            OrderPlaceOverlay.INSTANCE.tick(client);
            OrderFlowProbe.INSTANCE.tick(client);
            AhAutoFlip.INSTANCE.tick(client);
            // HostAuctionSession, PaymentRuntime and PayBackDock tick without the client argument.
            HostAuctionSession.INSTANCE.tick();
            HostAuctionHud.INSTANCE.tickMouse(client);
            AccountRuntime.INSTANCE.tick(client);
            PaymentRuntime.INSTANCE.tick();
            PayBackDock.INSTANCE.tick();
            LiveRuntime.INSTANCE.tick(client);
            ClientLiveEffects.INSTANCE.tick(client);
            while (settingsKey.method_1436()) LicenseSettingsScreen.open();
        });
        HudRenderCallback.EVENT.register((g, tickCounter) -> {
            // The callback passes only the drawing context and tick counter, so the client is
            // fetched here on every frame.
            class_310 client = class_310.method_1551();
            // Overlays draw in call order, each given the same client and context.
            ArmorHudOverlay.INSTANCE.render(client, g);
            HostAuctionHud.INSTANCE.render(client, g);
            PayBackDock.INSTANCE.render(client, g);
            LiveEventDock.INSTANCE.render(client, g);
            ClientLiveEffects.INSTANCE.render(client, g);
        });
        // Only the account runtime is shut down at stop; the other singletons are left as they
        // are.
        ClientLifecycleEvents.CLIENT_STOPPING.register(client -> AccountRuntime.INSTANCE.close());
        // Preferences load after the handlers are registered; registering only stores the lambdas,
        // which do not run until ticks and frames begin.
        AuctionPrefs.INSTANCE.load();
        PaymentPreferences.INSTANCE.load();
        ChatPaymentFilter.INSTANCE.register();
        AhBuyGuard.INSTANCE.register();
        // Starts an asynchronous licence check when a key was stored; placeOrder and liveAuction
        // stay false until its answer arrives.
        Entitlements.INSTANCE.checkStoredKey();
        LOGGER.info("DalreTor client started");
    }
}
