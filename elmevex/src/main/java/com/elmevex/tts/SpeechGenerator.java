/*
 * Turns text, or a recording, into PCM speech with one of two engines. The classic engine runs
 * Debian's espeak-ng; the Piper engine runs either the bundled piper worker in a child JVM or a
 * custom legacy Piper executable. Either way the text goes to the child on stdin, the child
 * writes a WAV into a temp folder, and its stderr becomes the error message when it fails. An
 * interrupt while waiting destroys the child. A recording, or a target language other than the
 * source, first goes to FastHub, which answers with text and MP3 speech: the classic engine plays
 * that MP3, while Piper speaks the text with its own voice.
 */
package com.elmevex.tts;

import com.elmevex.audio.PcmAudio;
import com.elmevex.config.FastHubOptions;
import com.elmevex.config.PiperSettings;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;

public final class SpeechGenerator {
    /**
     * The speech and the text it says: FastHub's text when FastHub was asked, else the input.
     */
    public record Result(PcmAudio audio, String text) {}

    private static final HttpClient HTTP = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(10)).build();
    /**
     * Null for the classic engine.
     */
    private final PiperSettings piper;

    public SpeechGenerator() {
        this(null);
    }

    private SpeechGenerator(PiperSettings piper) {
        this.piper = piper;
    }

    public static SpeechGenerator piper(PiperSettings settings) {
        return new SpeechGenerator(settings);
    }

    public Result generate(String text, FastHubOptions.SpeechSettings settings, byte[] recording)
            throws Exception {
        if (recording != null || !settings.language().equals(settings.targetLanguage())) {
            JsonObject reply = fastHub(text, settings, recording);
            text = reply.get("text").getAsString();
            if (piper == null) {
                JsonElement mp3 = reply.get("mp3");
                return new Result(PcmAudio.decodeMp3(mp3 == null || mp3.isJsonNull()
                        ? new byte[0] : Base64.getDecoder().decode(mp3.getAsString())), text);
            }
        }
        return new Result(piper == null ? espeak(text, settings) : piperSpeech(text), text);
    }

    private static PcmAudio espeak(String text, FastHubOptions.SpeechSettings settings)
            throws IOException, InterruptedException {
        return run(text, output -> List.of("espeak-ng", "-v", settings.language(),
                "-s", String.valueOf(settings.speed()), "-p", String.valueOf(settings.pitch()),
                "-w", output.toString(), "--stdin"));
    }

    /**
     * A blank model means the bundled voice, for the worker and a custom executable alike.
     */
    private PcmAudio piperSpeech(String text) throws IOException, InterruptedException {
        String model = piper.model().isBlank() ? BundledPiper.model().toString() : piper.model();
        if (piper.executable().isBlank())
            return run(text, output -> BundledPiper.command(piper, model, output));
        return run(text, output -> {
            List<String> command = new ArrayList<>(List.of(piper.executable(),
                    "--model", model, "--config", model + ".json", "--output_file", output.toString(),
                    "--speaker", String.valueOf(piper.speaker()),
                    "--length_scale", String.valueOf(piper.lengthScale()),
                    "--noise_scale", String.valueOf(piper.noiseScale()),
                    "--noise_w", String.valueOf(piper.noiseWidth()),
                    "--sentence_silence", String.valueOf(piper.sentenceSilence())));
            if (!piper.espeakData().isBlank()) command.addAll(List.of("--espeak_data", piper.espeakData()));
            if (!piper.tashkeelModel().isBlank())
                command.addAll(List.of("--tashkeel_model", piper.tashkeelModel()));
            for (Map.Entry<String, Double> pause : piper.phonemeSilence().entrySet())
                command.addAll(List.of("--phoneme_silence", pause.getKey(), String.valueOf(pause.getValue())));
            return command;
        });
    }

    private interface Command {
        List<String> build(Path output) throws IOException;
    }

    /**
     * Runs the child with the text on stdin and stdout discarded, and reads the WAV it wrote. The
     * temp folder holding the WAV and the stderr log is removed on every path.
     */
    private static PcmAudio run(String text, Command command) throws IOException, InterruptedException {
        Path directory = Files.createTempDirectory("elmevex-speech-");
        Path output = directory.resolve("speech.wav"), log = directory.resolve("stderr.txt");
        try {
            List<String> arguments = command.build(output);
            Process process = new ProcessBuilder(arguments)
                    .redirectOutput(ProcessBuilder.Redirect.DISCARD)
                    .redirectError(log.toFile()).start();
            try {
                try (OutputStream input = process.getOutputStream()) {
                    input.write(text.getBytes(StandardCharsets.UTF_8));
                } catch (IOException ignored) {
                    // A child that exits without reading its input is judged by its exit code.
                }
                int code = process.waitFor();
                if (code != 0) {
                    String error = Files.readString(log).strip();
                    throw new IOException(error.isEmpty()
                            ? arguments.get(0) + " failed with exit code " + code : error);
                }
            } finally {
                // Reached with the child still running only when waiting was interrupted.
                process.destroyForcibly();
            }
            if (!Files.isRegularFile(output)) throw new IOException(arguments.get(0) + " wrote no speech WAV");
            return PcmAudio.decodeWav(Files.readAllBytes(output));
        } finally {
            Files.deleteIfExists(output);
            Files.deleteIfExists(log);
            Files.deleteIfExists(directory);
        }
    }

    /**
     * POST {base}/api/speech; a non-200 answer carries {"error": ...}.
     */
    private static JsonObject fastHub(String text, FastHubOptions.SpeechSettings settings, byte[] recording)
            throws IOException, InterruptedException {
        JsonObject body = new JsonObject();
        body.addProperty("text", text);
        body.addProperty("source", settings.language());
        body.addProperty("target", settings.targetLanguage());
        body.addProperty("speed", settings.speed());
        body.addProperty("pitch", settings.pitch());
        if (recording != null) body.addProperty("recording", Base64.getEncoder().encodeToString(recording));
        String base = System.getProperty("elmevex.fasthub", "https://fasthub.net");
        HttpResponse<String> response;
        try {
            response = HTTP.send(HttpRequest.newBuilder(URI.create(base + "/api/speech"))
                    .timeout(Duration.ofSeconds(60))
                    .header("Content-Type", "application/json")
                    .POST(HttpRequest.BodyPublishers.ofString(new Gson().toJson(body))).build(),
                    HttpResponse.BodyHandlers.ofString());
        } catch (IOException | IllegalArgumentException exception) {
            throw new IOException("FastHub request failed: cannot reach " + base
                    + (exception.getMessage() == null ? "" : " (" + exception.getMessage() + ")"), exception);
        }
        JsonObject reply;
        try {
            reply = JsonParser.parseString(response.body()).getAsJsonObject();
        } catch (JsonParseException | IllegalStateException exception) {
            throw new IOException("FastHub request failed: HTTP " + response.statusCode() + " without a JSON reply");
        }
        if (response.statusCode() != 200) {
            JsonElement error = reply.get("error");
            throw new IOException("FastHub request failed: " + (error != null && error.isJsonPrimitive()
                    ? error.getAsString() : "HTTP " + response.statusCode()));
        }
        JsonElement spoken = reply.get("text");
        if (spoken == null || !spoken.isJsonPrimitive()) throw new IOException("FastHub request failed: no text in the reply");
        return reply;
    }
}
