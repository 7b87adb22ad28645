/*
 * STAND-IN for the FastHub.net server, which translates text and recognises recorded speech. This
 * stand-in can do neither: on 127.0.0.1 it answers POST /api/speech by marking the text with the
 * target language ("[de] hello"), or describing a recording by its length ("[de] recording of 4.0
 * seconds"), and returns that text with MP3 speech of it, made with espeak-ng (voice = target) and
 * encoded with jump3r. Request {"text", "source", "target", "speed", "pitch", "recording": base64
 * WAV or absent}; reply 200 {"text", "mp3": base64}, else 400 {"error"}.
 */
package stubs.fasthub;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import de.sciss.jump3r.lowlevel.LameEncoder;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.Locale;
import java.util.Map;

import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

public final class FastHubServer implements AutoCloseable {
    private final HttpServer server;

    private FastHubServer(HttpServer server) {
        this.server = server;
    }

    public static FastHubServer start() throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/api/speech", FastHubServer::answer);
        server.start();
        return new FastHubServer(server);
    }

    public String address() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @Override
    public void close() {
        server.stop(0);
    }

    private static void answer(HttpExchange exchange) throws IOException {
        int status = 200;
        Map<String, String> reply;
        try {
            if (!exchange.getRequestMethod().equals("POST")) throw new IllegalArgumentException("Use POST");
            JsonObject request = JsonParser.parseString(
                    new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
            String target = request.get("target").getAsString();
            String text = "[" + target + "] " + (request.has("recording")
                    ? String.format(Locale.ROOT, "recording of %.1f seconds",
                            seconds(Base64.getDecoder().decode(request.get("recording").getAsString())))
                    : request.get("text").getAsString());
            reply = Map.of("text", text, "mp3", Base64.getEncoder().encodeToString(mp3(text, target,
                    request.get("speed").getAsInt(), request.get("pitch").getAsInt())));
        } catch (Exception exception) {
            status = 400;
            reply = Map.of("error", String.valueOf(exception.getMessage()));
        }
        byte[] body = new Gson().toJson(reply).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, body.length);
        try (var output = exchange.getResponseBody()) {
            output.write(body);
        }
    }

    private static double seconds(byte[] wav) throws Exception {
        try (AudioInputStream input = AudioSystem.getAudioInputStream(new ByteArrayInputStream(wav))) {
            return input.getFrameLength() / input.getFormat().getFrameRate();
        }
    }

    /**
     * espeak-ng writes a 16-bit mono WAV, which LAME encodes chunk by chunk.
     */
    private static byte[] mp3(String text, String voice, int speed, int pitch) throws Exception {
        Path wav = Files.createTempFile("fasthub-", ".wav");
        try {
            Process espeak = new ProcessBuilder("espeak-ng", "-v", voice, "-s", String.valueOf(speed),
                    "-p", String.valueOf(pitch), "-w", wav.toString(), text)
                    .redirectErrorStream(true).start();
            String output = new String(espeak.getInputStream().readAllBytes(), StandardCharsets.UTF_8).strip();
            if (espeak.waitFor() != 0) throw new IOException("espeak-ng: " + output);
            try (AudioInputStream input = AudioSystem.getAudioInputStream(wav.toFile())) {
                byte[] pcm = input.readAllBytes();
                LameEncoder encoder = new LameEncoder(input.getFormat(), 64, LameEncoder.CHANNEL_MODE_MONO,
                        LameEncoder.QUALITY_MIDDLE, false);
                ByteArrayOutputStream result = new ByteArrayOutputStream();
                byte[] buffer = new byte[encoder.getMP3BufferSize()];
                for (int offset = 0; offset < pcm.length; offset += encoder.getPCMBufferSize())
                    result.write(buffer, 0, encoder.encodeBuffer(pcm, offset,
                            Math.min(encoder.getPCMBufferSize(), pcm.length - offset), buffer));
                result.write(buffer, 0, encoder.encodeFinish(buffer));
                encoder.close();
                return result.toByteArray();
            }
        } finally {
            Files.deleteIfExists(wav);
        }
    }
}
