// Stand-in for Minecraft's Session (intermediary class_320): the signed-in account's name, UUID and access token.
package net.minecraft;

import java.util.UUID;

public class class_320 {
    private final String username;
    private final UUID uuid;
    private final String accessToken;

    public class_320(String username, UUID uuid, String accessToken) {
        this.username = username;
        this.uuid = uuid;
        this.accessToken = accessToken;
    }

    public String method_1676() { return username; }

    public UUID method_44717() { return uuid; }

    public String method_1674() { return accessToken; }
}
