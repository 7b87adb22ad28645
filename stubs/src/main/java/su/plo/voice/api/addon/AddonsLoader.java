/*
 * Plain stand-in for Plasmo Voice's addon loader: takes addons to load.
 */
package su.plo.voice.api.addon;

public interface AddonsLoader {
    void load(Object addon);
}
