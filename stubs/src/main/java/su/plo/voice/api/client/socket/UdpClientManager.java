/*
 * Plain stand-in for Plasmo Voice's UDP client manager.
 */
package su.plo.voice.api.client.socket;

import java.util.Optional;

public interface UdpClientManager {
    boolean isConnected();
    Optional<UdpClient> getClient();
}
