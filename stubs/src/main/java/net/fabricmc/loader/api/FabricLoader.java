// Stand-in for Fabric Loader's FabricLoader, here only: the members the mod calls, with the real
// signatures, so the mod jar links against the real loader in the game.
package net.fabricmc.loader.api;

import java.nio.file.Path;
import java.util.Collection;

import dev.velvavo.stubs.GameLauncher;

public interface FabricLoader {

    /** The loader that the stand-in launcher set up. */
    static FabricLoader getInstance() {
        return GameLauncher.instance;
    }

    Path getGameDir();

    Path getConfigDir();

    Collection<?> getAllMods();

    String[] getLaunchArguments(boolean sanitize);
}
