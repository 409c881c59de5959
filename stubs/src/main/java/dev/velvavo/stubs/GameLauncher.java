// Stand-in for Fabric Loader's launch of the game, here only: reads every fabric.mod.json on the
// classpath, answers FabricLoader.getInstance(), calls each preLaunch entrypoint, then keeps the
// "game" open until standard input ends and exits normally, so shutdown hooks run.
package dev.velvavo.stubs;

import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.List;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import net.fabricmc.loader.api.FabricLoader;
import net.fabricmc.loader.api.entrypoint.PreLaunchEntrypoint;

public final class GameLauncher implements FabricLoader {

    public static FabricLoader instance;

    private final Path gameDir;
    private final String[] args;
    private final List<JsonObject> mods = new ArrayList<>();

    private GameLauncher(Path gameDir, String[] args) {
        this.gameDir = gameDir;
        this.args = args;
    }

    /** Arguments as the game's: --gameDir DIR (the working folder when absent), --username NAME, others kept. */
    public static void main(String[] args) throws Exception {
        Path gameDir = Path.of("");
        for (int i = 0; i + 1 < args.length; i++) {
            if (args[i].equals("--gameDir")) gameDir = Path.of(args[i + 1]);
        }
        GameLauncher loader = new GameLauncher(gameDir.toAbsolutePath(), args);
        Files.createDirectories(loader.getConfigDir());
        Enumeration<URL> found = GameLauncher.class.getClassLoader().getResources("fabric.mod.json");
        while (found.hasMoreElements()) {
            try (Reader r = new InputStreamReader(found.nextElement().openStream(), StandardCharsets.UTF_8)) {
                loader.mods.add(JsonParser.parseReader(r).getAsJsonObject());
            }
        }
        instance = loader;

        for (JsonObject mod : loader.mods) {
            JsonObject entrypoints = mod.getAsJsonObject("entrypoints");
            if (entrypoints == null || !entrypoints.has("preLaunch")) continue;
            for (JsonElement name : entrypoints.getAsJsonArray("preLaunch")) {
                Object entrypoint = Class.forName(name.getAsString()).getDeclaredConstructor().newInstance();
                ((PreLaunchEntrypoint) entrypoint).onPreLaunch();
            }
        }
        System.out.println("[game] running " + loader.mods.size() + " mod(s); end standard input to exit");
        System.in.transferTo(OutputStream.nullOutputStream());
    }

    @Override
    public Path getGameDir() {
        return gameDir;
    }

    @Override
    public Path getConfigDir() {
        return gameDir.resolve("config");
    }

    @Override
    public Collection<?> getAllMods() {
        // Entries here are parsed fabric.mod.json objects, unlike Fabric Loader, whose entries are
        // ModContainer objects.
        return mods;
    }

    @Override
    public String[] getLaunchArguments(boolean sanitize) {
        // sanitize is ignored in this stub, which returns the arguments as given; Fabric Loader
        // removes sensitive values such as the access token when it is true.
        return args;
    }
}
