/*
 * Plain stand-in for Plasmo Voice's server info: the voice format, frame size, encoder info,
 * Opus encoder and encryption.
 */
package su.plo.voice.api.client.connection;

import java.util.Optional;

import javax.sound.sampled.AudioFormat;

import su.plo.voice.api.audio.codec.AudioEncoder;
import su.plo.voice.api.encryption.Encryption;
import su.plo.voice.proto.data.audio.codec.CodecInfo;

public interface ServerInfo {
    VoiceInfo getVoiceInfo();
    AudioEncoder createOpusEncoder(boolean stereo);
    Optional<Encryption> getEncryption();

    interface VoiceInfo {
        AudioFormat createFormat(boolean stereo);
        int getFrameSize();
        CaptureInfo getCaptureInfo();
    }

    interface CaptureInfo {
        CodecInfo getEncoderInfo();
    }
}
