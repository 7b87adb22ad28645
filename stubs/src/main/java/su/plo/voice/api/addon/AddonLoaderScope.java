/*
 * Plain stand-in for Plasmo Voice's addon scopes.
 */
package su.plo.voice.api.addon;

public enum AddonLoaderScope {
    CLIENT
}
