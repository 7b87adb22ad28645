/*
 * Plain stand-in for Plasmo Voice's activation manager.
 */
package su.plo.voice.api.client.audio.capture;

import java.util.Optional;
import java.util.UUID;

public interface ClientActivationManager {
    Optional<ClientActivation> getActivationById(UUID id);
}
