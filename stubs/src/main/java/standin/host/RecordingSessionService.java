// Stand-in for Mojang's session service (authlib's MinecraftSessionService): records each join with the session's token, so a stand-in server can check that a player joined.
package standin.host;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import com.mojang.authlib.exceptions.AuthenticationException;
import com.mojang.authlib.minecraft.MinecraftSessionService;

import net.minecraft.class_310;

public final class RecordingSessionService implements MinecraftSessionService {
    /** A join: this profile asked to join the server of that id. */
    public record Join(UUID profileId, String serverId) {}

    private static final List<Join> JOINS = new CopyOnWriteArrayList<>();

    /** Refuses a token that is not the signed-in session's, as the session server would. */
    @Override public void joinServer(UUID profileId, String authenticationToken, String serverId) throws AuthenticationException {
        class_310 client = class_310.method_1551();
        if (!client.method_1548().method_1674().equals(authenticationToken) || !client.method_1548().method_44717().equals(profileId)) {
            throw new AuthenticationException("Invalid session");
        }
        JOINS.add(new Join(profileId, serverId));
    }

    public static List<Join> joins() { return JOINS; }

    /** The profile that joined the server of that id, or null: what a server asks the session server. */
    public static UUID hasJoined(String serverId) {
        // Looks up by server id only, whereas Mojang's hasJoined query also takes the player's
        // name and can take an IP.
        for (Join join : JOINS) if (join.serverId().equals(serverId)) return join.profileId();
        return null;
    }
}
