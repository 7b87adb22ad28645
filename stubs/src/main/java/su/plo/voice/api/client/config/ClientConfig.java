/*
 * Plain stand-in for Plasmo Voice's client config: only the two voice switches.
 */
package su.plo.voice.api.client.config;

import su.plo.config.entry.ConfigEntry;

public interface ClientConfig {
    Voice getVoice();

    interface Voice {
        ConfigEntry<Boolean> getDisabled();
        ConfigEntry<Boolean> getMicrophoneDisabled();
    }
}
