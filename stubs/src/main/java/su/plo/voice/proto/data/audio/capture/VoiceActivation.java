/*
 * Plain stand-in for Plasmo Voice's activation ids: only the proximity id.
 */
package su.plo.voice.proto.data.audio.capture;

import java.util.UUID;

public final class VoiceActivation {
    public static final UUID PROXIMITY_ID = UUID.nameUUIDFromBytes("proximity".getBytes());
    private VoiceActivation() {}
}
