/*
 * Speech generation as SpeechService runs it: a recording recognised by FastHub and spoken by the
 * Piper worker, an interrupt ending a running child, and the errors a player reads. Plain speech by
 * each engine and translation are tested through the whole mod in the host's ExampleHostTest.
 */
package com.elmevex.tts;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.elmevex.audio.PcmAudio;
import com.elmevex.config.FastHubOptions.SpeechSettings;
import com.elmevex.config.PiperSettings;

import io.github.pelretec.piperjni.PiperJNI;
import io.github.pelretec.piperjni.PiperSynthesizeOptions;
import io.github.pelretec.piperjni.PiperVoice;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

import javax.sound.sampled.AudioFormat;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.fasthub.FastHubServer;

class SpeechGeneratorTest {
    private static final SpeechSettings ENGLISH = new SpeechSettings("en", "en", 1, 175, 50);
    private static final PiperSettings PIPER = PiperSettings.defaults();
    private static FastHubServer fastHub;

    @TempDir
    Path temp;

    @BeforeAll
    static void startFastHub() throws IOException {
        fastHub = FastHubServer.start();
        // Set for the whole class so that generate reaches the FastHub server started here
        // whenever it needs FastHub; stopFastHub clears it before closing that server.
        System.setProperty("elmevex.fasthub", fastHub.address());
    }

    @AfterAll
    static void stopFastHub() {
        System.clearProperty("elmevex.fasthub");
        fastHub.close();
    }

    @Test
    void recordingIsRecognisedThenSpokenByPiper() throws Exception {
        // 72000 silent samples at 48000 Hz last 1.5 seconds. With empty text, the recording is
        // what gets recognised, and FastHub answers with the language tag and that length, which
        // is then spoken.
        byte[] wav = PcmAudio.wav(new short[72000], new AudioFormat(48000, 16, 1, true, false));
        SpeechGenerator.Result result = SpeechGenerator.piper(PIPER).generate("", ENGLISH, wav);
        assertEquals("[en] recording of 1.5 seconds", result.text());
        PiperJNI.loadLibrary();
        Path model = BundledPiper.model();
        try (PiperVoice voice = PiperJNI.loadVoice(model, Path.of(model + ".json"))) {
            // Equality is exact: the samples SpeechGenerator returns must match, sample for
            // sample, what the bundled model gives when loaded in this JVM with these synthesis
            // options.
            assertArrayEquals(voice.textToAudio(result.text(), new PiperSynthesizeOptions(0, 1, 0.667f, 0.333f, 0.2f)), result.audio().samples());
        }
    }

    @Test
    void interruptEndsTheChild() throws Exception {
        Path script = temp.resolve("piper"), pid = temp.resolve("pid");
        // The script writes its PID to a .new file and then renames it, so the interrupter never
        // sees a half-written pid file. Exec replaces the shell with sleep, so that PID is the
        // very child SpeechGenerator must end.
        Files.writeString(script, "#!/bin/sh\necho $$ > " + pid + ".new\nmv " + pid + ".new " + pid + "\nexec sleep 30\n");
        assertTrue(script.toFile().setExecutable(true));
        Thread caller = Thread.currentThread();
        Thread interrupter = new Thread(() -> {
            while (!Files.exists(pid)) Thread.onSpinWait();
            caller.interrupt();
        });
        interrupter.setDaemon(true);
        interrupter.start();
        assertThrows(InterruptedException.class, () -> SpeechGenerator
                .piper(PIPER.withPaths(script.toString(), "", "", "")).generate("Hi", ENGLISH, null));
        // An empty handle means the child is already gone and the check passes. Otherwise get
        // waits up to five seconds for its exit and throws if it is still running, which fails the
        // test.
        ProcessHandle child = ProcessHandle.of(Long.parseLong(Files.readString(pid).strip())).orElse(null);
        if (child != null) child.onExit().get(5, TimeUnit.SECONDS);
        assertFalse(child != null && child.isAlive());
    }

    @Test
    void missingExecutableIsNamed() {
        // The first path is the executable, and the error must name the path that could not be
        // started.
        Exception error = assertThrows(IOException.class, () -> SpeechGenerator
                .piper(PIPER.withPaths("/missing/piper", "", "", "")).generate("Hi", ENGLISH, null));
        assertTrue(error.getMessage().contains("/missing/piper"), error.getMessage());
    }

    @Test
    void failingWorkerReportsItsError() {
        String model = temp.resolve("missing.onnx").toString();
        // An empty executable path runs the bundled worker. Its failure on a model file that was
        // never created reaches the caller as an IOException carrying the worker's message.
        Exception error = assertThrows(IOException.class, () -> SpeechGenerator
                .piper(PIPER.withPaths("", model, "", "")).generate("Hi", ENGLISH, null));
        assertEquals("Piper 1.8 worker: java.io.FileNotFoundException: Model file is required", error.getMessage());
    }

    @Test
    void onlyBundledPlatformsAreAccepted() throws IOException {
        // Java's os.name and os.arch are mapped to a platform name, with amd64 becoming x86-64 and
        // arm64 becoming aarch64. A system without a bundled build is refused, with advice to set
        // a custom executable.
        assertEquals("linux-x86-64", BundledPiper.platform("Linux", "amd64"));
        assertEquals("linux-aarch64", BundledPiper.platform("Linux", "arm64"));
        Exception error = assertThrows(IOException.class, () -> BundledPiper.platform("Mac OS X", "aarch64"));
        assertEquals("Bundled Piper does not support Mac OS X aarch64; set a custom Piper executable"
                + " in the advanced Piper controls", error.getMessage());
    }
}
