/*
 * Plain stand-in for Plasmo Voice's end-of-speech packet (TCP).
 */
package su.plo.voice.proto.packets.tcp.serverbound;

import java.util.UUID;

import su.plo.voice.proto.packets.Packet;

public class PlayerAudioEndPacket implements Packet<Object> {
    private final long sequenceNumber;
    private final UUID activationId;
    private final short distance;

    public PlayerAudioEndPacket(long sequenceNumber, UUID activationId, short distance) {
        this.sequenceNumber = sequenceNumber; this.activationId = activationId; this.distance = distance;
    }

    public long getSequenceNumber() { return sequenceNumber; }
    public UUID getActivationId() { return activationId; }
    public short getDistance() { return distance; }
}
