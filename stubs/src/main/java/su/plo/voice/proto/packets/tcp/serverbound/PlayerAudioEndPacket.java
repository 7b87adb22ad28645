/*
 * Plain stand-in for Plasmo Voice's end-of-speech packet (TCP).
 */
package su.plo.voice.proto.packets.tcp.serverbound;

import java.util.UUID;

import su.plo.voice.proto.packets.Packet;

public class PlayerAudioEndPacket implements Packet<Object> {
    // Takes what the real packet takes; nothing here reads it.
    public PlayerAudioEndPacket(long sequenceNumber, UUID activationId, short distance) {}
}
