/*
 * Plain stand-in for Plasmo Voice's player audio packet (UDP, one frame).
 */
package su.plo.voice.proto.packets.udp.serverbound;

import java.util.UUID;

import su.plo.voice.proto.packets.Packet;

public class PlayerAudioPacket implements Packet<Object> {
    private final long sequenceNumber;
    private final byte[] data;
    private final UUID activationId;
    private final short distance;
    private final boolean stereo;

    public PlayerAudioPacket(long sequenceNumber, byte[] data, UUID activationId, short distance, boolean stereo) {
        this.sequenceNumber = sequenceNumber; this.data = data; this.activationId = activationId;
        this.distance = distance; this.stereo = stereo;
    }

    public long getSequenceNumber() { return sequenceNumber; }
    public byte[] getData() { return data; }
    public UUID getActivationId() { return activationId; }
    public short getDistance() { return distance; }
    public boolean isStereo() { return stereo; }
}
