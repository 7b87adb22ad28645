/*
 * Mixin accessor on Plasmo Voice's audio capture. It hands out the capture's next sequence number,
 * so the frames VoiceOutput speaks and the microphone's own frames share one count.
 */
package com.elmevex.mixin;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

import su.plo.voice.api.client.audio.capture.ClientActivation;
import su.plo.voice.client.audio.capture.VoiceAudioCapture;

@Mixin(VoiceAudioCapture.class)
public interface VoiceCaptureAccessor {
    @Invoker("getSequenceNumber")
    long elmevex$nextSequence(ClientActivation activation);
}
