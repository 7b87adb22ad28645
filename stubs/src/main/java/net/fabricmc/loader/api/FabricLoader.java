/*
 * Plain stand-in for Fabric Loader: the game directory comes from the system property
 * fabric.gameDir (default ".") on every call; the config directory is its "config" folder.
 */
package net.fabricmc.loader.api;

import java.nio.file.Path;

public final class FabricLoader {
    private static final FabricLoader INSTANCE = new FabricLoader();
    private FabricLoader() {}
    public static FabricLoader getInstance() { return INSTANCE; }
    public Path getGameDir() { return Path.of(System.getProperty("fabric.gameDir", ".")).toAbsolutePath(); }
    public Path getConfigDir() { return getGameDir().resolve("config"); }
}
