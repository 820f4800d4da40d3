// Stand-in for Mojang authlib's MinecraftSessionService: the session "join" a client makes before a server verifies it.
package com.mojang.authlib.minecraft;

import com.mojang.authlib.exceptions.AuthenticationException;

import java.util.UUID;

public interface MinecraftSessionService {
    /**
     * Only joinServer exists here; authlib's interface has more methods.
     */
    void joinServer(UUID profileId, String authenticationToken, String serverId) throws AuthenticationException;
}
