/*
 * Follows which Minecraft account is signed in and drives a single shared AccountConnection for
 * it. tick restores saved connection state whenever the account UUID changes. connect starts
 * pairing with the license key and passes a callback that runs the session-service join, but only
 * while both the callback's UUID and the live session still match the account that started the
 * request.
 */
package app.dalretor.account;

import app.dalretor.Entitlements;

import com.mojang.authlib.minecraft.MinecraftSessionService;

import java.util.UUID;

import net.minecraft.class_310;
import net.minecraft.class_320;

/** Tracks the active Minecraft account and connects it through the session service handshake. */
public final class AccountRuntime {
    public static final AccountRuntime INSTANCE = new AccountRuntime();
    private final AccountConnection connection = new AccountConnection();
    private UUID active;
    private AccountRuntime() {}
    public AccountConnection connection() { return connection; }
    public void tick(class_310 client) {
        if (client == null || client.method_1548() == null) return;
        UUID current = client.method_1548().method_44717();
        // active starts null, so the first tick with a signed-in user always restores that user's
        // state.
        if (!current.equals(active)) { active = current; connection.restore(current); }
    }
    public void connect(class_310 client) {
        if (client == null || client.method_1548() == null) return;
        class_320 user = client.method_1548();UUID owner = user.method_44717();MinecraftSessionService service = client.method_73361().comp_837();
        String key=Entitlements.INSTANCE.licenseKey();connection.connect(owner,user.method_1676(),key,(uuid,serverId)->{if(!uuid.equals(owner)||!client.method_1548().method_44717().equals(owner))throw new IllegalStateException("Minecraft account changed");service.joinServer(owner,user.method_1674(),serverId);});
    }
    public void close() { connection.close(); }
}
