/*
 * Plain stand-in for Plasmo Voice's loopback source (local playback).
 */
package su.plo.voice.api.client.audio.source;

import java.util.Optional;

import su.plo.voice.api.client.audio.device.source.DeviceSource;

public interface LoopbackSource {
    void initialize(boolean stereo);
    void write(short[] samples);
    Optional<? extends DeviceSource> getSource();
    boolean isClosed();
    void close();
}
