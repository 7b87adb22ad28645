/*
 * Plain stand-in for Plasmo Voice's player audio packet (UDP, one frame).
 */
package su.plo.voice.proto.packets.udp.serverbound;

import java.util.UUID;

import su.plo.voice.proto.packets.Packet;

public class PlayerAudioPacket implements Packet<Object> {
    private final long sequenceNumber;
    private final byte[] data;

    // Takes what the real packet takes; only the sequence number and the data are read.
    public PlayerAudioPacket(long sequenceNumber, byte[] data, UUID activationId, short distance, boolean stereo) {
        this.sequenceNumber = sequenceNumber; this.data = data;
    }

    public long getSequenceNumber() { return sequenceNumber; }
    public byte[] getData() { return data; }
}
