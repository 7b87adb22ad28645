/*
 * Plain stand-in for Plasmo Voice's audio source manager.
 */
package su.plo.voice.api.client.audio.source;

public interface ClientSourceManager {
    LoopbackSource createLoopbackSource(boolean relative);
}
