/*
 * Plain stand-in for Plasmo Voice's UDP client.
 */
package su.plo.voice.api.client.socket;

import su.plo.voice.proto.packets.Packet;

public interface UdpClient {
    void sendPacket(Packet<?> packet);
}
