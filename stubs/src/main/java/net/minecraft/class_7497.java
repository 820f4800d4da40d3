// Stand-in for Minecraft's ApiServices (intermediary class_7497): the client's Mojang services, here the session service.
package net.minecraft;

import com.mojang.authlib.minecraft.MinecraftSessionService;

/**
 * Holds only the session service, whereas the game's record also carries its other services, such
 * as the profile repository.
 */
public record class_7497(MinecraftSessionService comp_837) {}
