/*
 * Plain stand-in for Plasmo Voice's voice activation.
 */
package su.plo.voice.api.client.audio.capture;

import java.util.UUID;

public interface ClientActivation {
    UUID getId();
    boolean isDisabled();
    int getDistance();
}
