/*
 * Plain stand-in for Plasmo Voice's addon entry interface.
 */
package su.plo.voice.api.addon;

public interface AddonInitializer {
    void onAddonInitialize();
    default void onAddonShutdown() {}
}
