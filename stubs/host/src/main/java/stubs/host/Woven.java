/*
 * Stand-in for Mixin weaving, which needs Fabric Loader. Each class here is what weaving the mod's
 * mixins (com.elmevex.mixin) into their Plasmo Voice targets would give: a subclass of the capture
 * that implements the @Invoker accessor by calling the private target method and runs the
 * cancelling @Inject handlers' check at the HEAD of its two send methods, and a subclass of the
 * Addons tab that runs the @Inject handlers' calls at the TAIL of init and of tick (declared by
 * TabWidget). The host creates these in place of the targets.
 */
package stubs.host;

import com.elmevex.ElmeVex;
import com.elmevex.mixin.VoiceCaptureAccessor;

import java.lang.reflect.Method;

import su.plo.voice.api.client.PlasmoVoiceClient;
import su.plo.voice.api.client.audio.capture.ClientActivation;
import su.plo.voice.client.audio.capture.VoiceAudioCapture;
import su.plo.voice.client.gui.settings.VoiceSettingsScreen;
import su.plo.voice.client.gui.settings.tab.AddonsTabWidget;

final class Woven {
    private Woven() {}

    /** VoiceAudioCapture with VoiceCaptureAccessor and VoiceCaptureMixin woven in. */
    static final class AudioCapture extends VoiceAudioCapture implements VoiceCaptureAccessor {
        AudioCapture(PlasmoVoiceClient client) {
            super(client);
        }

        @Override
        public long elmevex$nextSequence(ClientActivation activation) {
            try {
                Method target = VoiceAudioCapture.class.getDeclaredMethod("getSequenceNumber", ClientActivation.class);
                target.setAccessible(true);
                return (long) target.invoke(this, activation);
            } catch (ReflectiveOperationException exception) {
                throw new IllegalStateException(exception);
            }
        }

        @Override
        protected boolean cancelledAtHead(ClientActivation activation) {
            return ElmeVex.ownsVoice(activation.getId());
        }
    }

    /** AddonsTabWidget with AddonsTabMixin and TabWidgetMixin woven in. */
    static final class AddonsTab extends AddonsTabWidget {
        AddonsTab(VoiceSettingsScreen parent) {
            super(parent);
        }

        @Override
        public void init() {
            super.init();
            if (ElmeVex.INSTANCE != null && ElmeVex.INSTANCE.settings != null)
                ElmeVex.INSTANCE.settings.addRows(this, getParent());
        }

        @Override
        public void tick() {
            super.tick();
            if (ElmeVex.INSTANCE != null && ElmeVex.INSTANCE.settings != null)
                ElmeVex.INSTANCE.settings.tickRows(this);
        }
    }
}
