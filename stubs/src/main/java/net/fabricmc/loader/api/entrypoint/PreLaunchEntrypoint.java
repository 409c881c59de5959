// Stand-in for Fabric Loader's PreLaunchEntrypoint, here only, with the real signature.
package net.fabricmc.loader.api.entrypoint;

public interface PreLaunchEntrypoint {
    void onPreLaunch();
}
