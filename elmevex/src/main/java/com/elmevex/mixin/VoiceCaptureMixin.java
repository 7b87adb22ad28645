/*
 * Mixin on Plasmo Voice's audio capture: while ElmeVex speaks on an activation, the microphone's
 * own frames and end packets for that activation are cancelled, so the two do not mix.
 */
package com.elmevex.mixin;

import com.elmevex.ElmeVex;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import su.plo.voice.api.client.audio.capture.ClientActivation;
import su.plo.voice.client.audio.capture.VoiceAudioCapture;

@Mixin(VoiceAudioCapture.class)
public abstract class VoiceCaptureMixin {
    @Inject(method = "sendVoicePacket", at = @At("HEAD"), cancellable = true)
    private void elmevex$keepFramesOff(ClientActivation activation, boolean stereo, byte[] encoded, CallbackInfo info) {
        if (ElmeVex.ownsVoice(activation.getId())) info.cancel();
    }

    @Inject(method = "sendVoiceEndPacket", at = @At("HEAD"), cancellable = true)
    private void elmevex$keepEndOff(ClientActivation activation, CallbackInfo info) {
        if (ElmeVex.ownsVoice(activation.getId())) info.cancel();
    }
}
