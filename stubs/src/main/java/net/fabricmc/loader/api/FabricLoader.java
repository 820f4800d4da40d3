// Stand-in for Fabric loader's FabricLoader: the config folder, from the system property standin.configDir (default ./config).
package net.fabricmc.loader.api;

import java.nio.file.Path;

public final class FabricLoader {
    private static final FabricLoader INSTANCE = new FabricLoader();

    private FabricLoader() {}

    public static FabricLoader getInstance() { return INSTANCE; }

    public Path getConfigDir() { return Path.of(System.getProperty("standin.configDir", "config")).toAbsolutePath(); }
}
