/*
 * Generates PCM audio from text, or from a recording plus the workbench text, on one background
 * worker, then plays it through the voice output or saves it as MP3. A generation counter acts as
 * a cancel ticket: each request captures its value, silence bumps it, clears the queue, stops
 * recording and local playback and interrupts the running thread, so stale work returns at its
 * next check. Errors found before queuing go through reject, which returns false; errors on the
 * worker go through fail. The volatile status string is what status() reports.
 */
package com.elmevex;

import com.elmevex.audio.MicrophoneRecorder;
import com.elmevex.audio.Mp3Export;
import com.elmevex.audio.VoiceOutput;
import com.elmevex.config.FastHubOptions;
import com.elmevex.config.PiperSettings;
import com.elmevex.tts.BundledPiper;
import com.elmevex.tts.SpeechGenerator;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import net.minecraft.client.Minecraft;

import su.plo.voice.api.client.PlasmoVoiceClient;

public final class SpeechService implements AutoCloseable {
    /**
     * The name is used only in status messages.
     */
    private record Engine(String name, SpeechGenerator generator) {}
    private final ElmeVex mod;
    private final PlasmoVoiceClient voice;
    private final SpeechGenerator generator = new SpeechGenerator();
    public final VoiceOutput output;
    public final MicrophoneRecorder recorder = new MicrophoneRecorder();
    // Bumped on every stop so queued and running requests with an older ticket are dropped.
    private final AtomicLong generation = new AtomicLong();
    /**
     * One thread with a queue of eight allows one running and eight waiting requests; a further
     * one throws RejectedExecutionException, which enqueue and download turn into a message. The
     * daemon thread does not keep the JVM alive.
     */
    private final ThreadPoolExecutor worker = new ThreadPoolExecutor(
            1, 1, 0, TimeUnit.SECONDS,
            new ArrayBlockingQueue<>(8), runnable -> {
        Thread thread = new Thread(runnable, "ElmeVex speech");
        thread.setDaemon(true);
        return thread;
    });

    /**
     * Lets silence interrupt the request in progress; cleared in the task's finally block.
     */
    private volatile Thread running;
    /**
     * Kept so download can export the last audio without generating it again.
     */
    private volatile SpeechGenerator.Result lastResult;
    private volatile String status = "Ready — speech runs locally";

    /**
     * Engine value 0 selects the shared classic generator; any other value builds a Piper
     * generator after checking the config error and the files, and an IOException here reaches
     * callers as a rejection.
     */
    private Engine selectedEngine() throws IOException {
        if (mod.settings.engine.value() == 0) return new Engine("classic eSpeak", generator);
        PiperSettings piper = mod.piper.snapshot();
        if (mod.piper.loadError() != null) throw new IOException(mod.piper.loadError());
        if (piper.executable().isBlank())
            BundledPiper.platform(System.getProperty("os.name"), System.getProperty("os.arch"));
        piper.validateFiles();
        return new Engine("Piper", SpeechGenerator.piper(piper));
    }

    public SpeechService(ElmeVex mod, PlasmoVoiceClient voice) {
        this.mod = mod;
        this.voice = voice;
        this.output = new VoiceOutput(voice, mod::notice);
        this.output.setHearSelf(mod.settings.hearSelf.value());
        // Keeps the output in step with later changes of the hear-self setting.
        mod.settings.hearSelf.addChangeListener(output::setHearSelf);
    }

    public String status() {
        return status;
    }

    /**
     * Returns whether the request was queued. With exportOnly the output availability check is
     * skipped and the result is saved rather than played.
     */
    public boolean speak(String text, boolean exportOnly) {
        try {
            return enqueue(text, null, exportOnly, mod.settings.snapshot(), selectedEngine());
        } catch (IOException exception) {
            return reject(exception.getMessage());
        }
    }

    private boolean enqueue(String text, byte[] recording, boolean exportOnly,
                            FastHubOptions.SpeechSettings settings, Engine engine) {
        // A recording can supply speech without text, so only text requests need non-blank text;
        // this returns false without a notice.
        if (recording == null && text.isBlank()) {
            status = "Enter text to speak";
            return false;
        }
        // The cap also applies to the workbench text sent with a recording.
        if (text.length() > 4000) return reject("Text exceeds 4000 characters");

        if (!exportOnly) {
            String reason = output.unavailable();
            if (reason != null) return reject(reason);
        }

        // Captured before queuing, so a silence before the task starts makes it return unrun.
        long ticket = generation.get();
        // Compared by identity after generation; a reconnect or disconnect in between cancels
        // playback.
        Object session = voice.getServerConnection().orElse(null);
        try {
            worker.execute(() -> {
                if (ticket != generation.get()) return;
                running = Thread.currentThread();
                try {
                    // Recording takes priority for the status text, then differing source and
                    // target languages, else plain generation.
                    status = recording != null
                            ? "Recognizing with FastHub, then speaking with "
                            + engine.name() + "…"
                            : !settings.language().equals(settings.targetLanguage())
                            ? "Translating with FastHub, then speaking with "
                            + engine.name() + "…"
                            : "Generating speech with " + engine.name() + "…";
                    SpeechGenerator.Result result = engine.generator().generate(
                            text, settings, recording);
                    // Generation can be slow, so the ticket is checked again before the result is
                    // used.
                    if (ticket != generation.get()) return;
                    lastResult = result;

                    if (recording != null)
                        Minecraft.getInstance().execute(() ->
                                mod.workbenchText = result.text());

                    if (exportOnly) {
                        export(result);
                        return;
                    }
                    if (session != voice.getServerConnection().orElse(null))
                        throw new IllegalStateException(
                                "Voice connection changed; speech cancelled");

                    status = "Speaking through Plasmo Voice";
                    output.play(result.audio(), settings.repeat(),
                            () -> ticket != generation.get(),
                            remaining -> Minecraft.getInstance().execute(() -> {
                                if (ticket == generation.get())
                                    mod.settings.repeat.set(remaining);
                            }));
                    if (ticket == generation.get()) status = "Ready";
                } catch (InterruptedException exception) {
                    // Interrupts come from silence, so the request ends quietly without a notice.
                    Thread.currentThread().interrupt();
                } catch (Exception exception) {
                    // Failures of requests already cancelled are not reported.
                    if (ticket == generation.get()) fail(exception);
                } finally {
                    running = null;
                    // Clears the interrupt flag so it does not carry into the next task on the
                    // same worker thread.
                    Thread.interrupted();
                }
            });
            status = "Speech queued";
            return true;
        } catch (RejectedExecutionException exception) {
            // Returning false lets ElmeVex send the original message.
            return reject("Speech queue is full. Message was not suppressed.");
        }
    }

    /**
     * The engine, output and input device are all checked before silence is called, so a refused
     * recording leaves current speech alone.
     */
    public void record(int seconds) {
        Engine engine;
        try {
            engine = selectedEngine();
        } catch (IOException exception) {
            reject(exception.getMessage());
            return;
        }
        String reason = output.unavailable();
        if (reason != null) {
            reject(reason);
            return;
        }
        if (voice.getAudioCapture().getDevice()
                .filter(device -> device.isOpen() && device.isStarted())
                .isEmpty()) {
            reject("Choose and enable an input device in Plasmo Voice first");
            return;
        }

        silence();
        // Captured after silence has bumped the counter, so this recording is the current request.
        long ticket = generation.get();
        // Settings are fixed now; later changes do not affect this request.
        FastHubOptions.SpeechSettings settings = mod.settings.snapshot();
        status = "Recording " + seconds + " seconds…";
        recorder.start(seconds).whenComplete((wav, error) -> {
            if (ticket != generation.get()) return;
            if (error != null) {
                fail(new IllegalStateException(
                        "Recording failed; check the Plasmo Voice input device",
                        error));
                return;
            }
            // The text is read on the client thread when the recording finishes, not when it
            // started.
            Minecraft.getInstance().execute(() -> {
                if (ticket == generation.get())
                    enqueue(mod.workbenchText, wav, false, settings, engine);
            });
        });
    }

    public void silence() {
        // The counter is bumped first so a task woken by the interrupt already sees its ticket is
        // stale.
        generation.incrementAndGet();
        worker.getQueue().clear();
        recorder.cancel();
        output.stopLocalPlayback();
        Thread current = running;
        if (current != null) current.interrupt();
        status = "Stopped";
    }

    /**
     * Without a stored result, this generates one in export mode. Export tasks carry no ticket;
     * silence removes them only while they are still queued.
     */
    public void download(String text) {
        SpeechGenerator.Result result = lastResult;
        if (result == null) {
            speak(text, true);
            return;
        }
        try {
            worker.execute(() -> {
                try {
                    export(result);
                } catch (Exception exception) {
                    fail(exception);
                }
            });
        } catch (RejectedExecutionException exception) {
            mod.notice("Wait for the current speech queue to finish");
        }
    }

    private void export(SpeechGenerator.Result result) throws Exception {
        Path directory = mod.gameDirectory.resolve("elmevex/exports");
        Files.createDirectories(directory);
        String stamp = DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss-SSS")
                .format(LocalDateTime.now());
        byte[] mp3 = Mp3Export.encode(result.audio());
        // createTempFile adds a random part after the millisecond stamp, so two exports in the
        // same millisecond do not overwrite each other.
        Path file = Files.createTempFile(directory, "speech-" + stamp + "-", ".mp3");
        Files.write(file, mp3);
        status = "Saved MP3 to elmevex/exports";
        mod.notice(status);
    }

    private void fail(Exception error) {
        // Falls back to a fixed text when the exception has no message.
        status = error.getMessage() == null ? "Speech request failed" : error.getMessage();
        mod.notice(status + ". Hidden messages are not sent to chat on failure.");
        ElmeVex.LOGGER.warn("ElmeVex speech failed: {}", status);
    }

    /**
     * Always returns false so callers can return its result directly.
     */
    private boolean reject(String message) {
        status = message;
        mod.notice(message);
        return false;
    }

    @Override
    public void close() {
        silence();
        // silence runs first to cancel tickets; shutdownNow then interrupts the worker and drops
        // whatever is left.
        worker.shutdownNow();
    }
}
