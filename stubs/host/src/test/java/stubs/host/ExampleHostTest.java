/*
 * The mod as a player uses it: the example host starts the mod as Fabric and Plasmo Voice
 * do, over the stand-ins, and each test types chat lines, commands, screen actions and microphone
 * clips into it, then checks what the voice server received (compared with what the engine makes
 * for the same text and options), what the screens show and what the files hold.
 */
package stubs.host;

import static com.elmevex.config.PiperSettings.Parameter.PAUSE;
import static com.elmevex.config.PiperSettings.Parameter.SPEED;
import static com.elmevex.config.PiperSettings.Parameter.TIMING;
import static com.elmevex.config.PiperSettings.Parameter.VARIATION;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.elmevex.ElmeVex;
import com.elmevex.audio.PcmAudio;
import com.elmevex.config.CommandRules;
import com.elmevex.config.PiperSettings;
import com.elmevex.tts.SpeechGenerator;

import io.github.pelretec.piperjni.PiperJNI;
import io.github.pelretec.piperjni.PiperSynthesizeOptions;
import io.github.pelretec.piperjni.PiperVoice;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import javax.sound.sampled.AudioFormat;

import net.fabricmc.fabric.api.client.message.v1.ClientSendMessageEvents;
import net.minecraft.client.Minecraft;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.fasthub.FastHubServer;

import su.plo.lib.mod.client.gui.screen.ScreenWrapper;
import su.plo.voice.proto.packets.tcp.serverbound.PlayerAudioEndPacket;
import su.plo.voice.proto.packets.udp.serverbound.PlayerAudioPacket;

class ExampleHostTest {
    private static final String LONG = "This sentence is long enough to still be playing when it is stopped. ".repeat(4);
    private static final String TWO = "Hello there. How are you?";
    /** One microphone frame of what the player says: a steady level that no engine makes. */
    private static final byte[] MIC_FRAME = PcmAudio.bytes(mic(0.02));
    @TempDir
    static Path game;
    private static FastHubServer fastHub;
    private static ExampleHost host;
    private static ElmeVex mod;

    @BeforeAll
    static void start() throws Exception {
        System.setProperty("fabric.gameDir", game.toString());
        fastHub = FastHubServer.start();
        System.setProperty("elmevex.fasthub", fastHub.address());
        host = new ExampleHost(game);
        host.start();
        mod = ElmeVex.INSTANCE;
    }

    @AfterAll
    static void stop() {
        host.voice.shutdown();
        fastHub.close();
    }

    @BeforeEach
    void quiet() throws Exception {
        mod.speech.silence();
        Stream.of(mod.settings.voiceOnly, mod.settings.hearSelf, mod.settings.ignoreCommands, mod.settings.enabled).forEach(e -> e.reset());
        Stream.of(mod.settings.engine, mod.settings.language, mod.settings.target, mod.settings.repeat).forEach(e -> e.reset());
        mod.piper.save(PiperSettings.defaults());
        mod.speech.silence();
    }

    @Test
    void chatIsSpokenOverTheMicrophoneRepeatedAndWithheldInVoiceOnly() throws Exception {
        int before = sent();
        assertTrue(ClientSendMessageEvents.ALLOW_CHAT.invoker().allowSendChatMessage(LONG.substring(0, 70)));
        int first = before;
        await(() -> sent() > first);
        feed(0.2);
        awaitSpeech(before);
        assertFalse(micSent(before), "the microphone was sent while ElmeVex spoke");
        assertTrue(host.voice.tcpPackets().stream().anyMatch(PlayerAudioEndPacket.class::isInstance));
        int after = sent();
        feed(0.02);
        await(() -> micSent(after));
        mod.settings.voiceOnly.set(true);
        before = sent();
        assertFalse(ClientSendMessageEvents.ALLOW_CHAT.invoker().allowSendChatMessage("Hi"));
        awaitSpeech(before);
        byte[] once = spoken(before);
        act(":settings");
        act(":slide " + row("Repeat:") + " 0.2");
        assertEquals(1, mod.settings.repeat.value());
        before = sent();
        assertFalse(ClientSendMessageEvents.ALLOW_CHAT.invoker().allowSendChatMessage("Hi"));
        awaitSpeech(before);
        host.tick();
        ByteArrayOutputStream twice = new ByteArrayOutputStream();
        twice.writeBytes(once);
        twice.writeBytes(once);
        assertArrayEquals(twice.toByteArray(), spoken(before));
        assertEquals(0, mod.settings.repeat.value());
    }

    @Test
    void commandsFollowTheirRules() throws Exception {
        mod.settings.voiceOnly.set(true);
        mod.rules.put("/msg", new CommandRules.Rule(1, true));
        mod.rules.put("me", new CommandRules.Rule(0, false));
        mod.rules.blacklist("tell");
        int before = sent();
        assertFalse(command("msg Alex Hi"));
        awaitSpeech(before);
        before = sent();
        assertTrue(command("me waves"));
        awaitSpeech(before);
        String status = mod.speech.status();
        assertTrue(command("tell Alex Hi"));
        assertTrue(command("tp 1 2 3"));
        assertEquals(status, mod.speech.status());
        mod.settings.ignoreCommands.set(false);
        before = sent();
        assertTrue(command("shout Hi"));
        awaitSpeech(before);
    }

    @Test
    void speechWorkspaceSpeaksSilencesSwapsAndClears() throws Exception {
        openWorkspace();
        act(":type " + row("Text to speak") + " Hi");
        int before = sent();
        act(":press " + row("[Speak]"));
        awaitSpeech(before);
        before = sent();
        act(":type " + row("Text to speak") + " " + LONG, ":press " + row("[Speak]"));
        await(() -> mod.speech.status().equals("Speaking through Plasmo Voice"));
        act(":press " + row("[Silence"));
        assertCutShort(before);
        mod.settings.target.set(1);
        act(":press " + row("[Swap Languages]"));
        assertEquals(List.of(1, 0), List.of(mod.settings.language.value(), mod.settings.target.value()));
        act(":press " + row("[Clear Input"));
        assertEquals(List.of(0, 0), List.of(mod.settings.language.value(), mod.settings.target.value()));
        row("Text to speak: I would like to order a Pizza.");
    }

    @Test
    void speechStopsOnDisconnectAndWhenSwitchedOff() throws Exception {
        int before = sent();
        assertTrue(mod.speech.speak(LONG, false));
        await(() -> mod.speech.status().equals("Speaking through Plasmo Voice"));
        act(":disconnect");
        assertCutShort(before);
        act(":connect");
        before = sent();
        assertTrue(mod.speech.speak(LONG, false));
        await(() -> mod.speech.status().equals("Speaking through Plasmo Voice"));
        mod.settings.enabled.set(false);
        assertCutShort(before);
    }

    @Test
    void recordAndSpeakTakesTheRecognisedText() throws Exception {
        openWorkspace();
        act(":press " + row("Record & Speak · 4 seconds"));
        int before = sent();
        feed(2);
        awaitSpeech(before);
        assertEquals("[en] recording of 4.0 seconds", mod.workbenchText);
        row("Text to speak: [en] recording of 4.0 seconds");
        assertFalse(micSent(before), "the recorded microphone was sent");
    }

    @Test
    void translationGoesThroughFastHubAndSourceChangeSpeaks() {
        mod.settings.target.set(1);
        int before = sent();
        assertTrue(mod.speech.speak("Hello", false));
        awaitSpeech(before);
        System.setProperty("elmevex.fasthub", "http://127.0.0.1:9");
        try {
            assertTrue(mod.speech.speak("Hello", false));
            await(() -> mod.speech.status().startsWith("FastHub request failed"));
        } finally {
            System.setProperty("elmevex.fasthub", fastHub.address());
        }
        before = sent();
        mod.settings.language.set(2);
        awaitSpeech(before);
    }

    @Test
    void downloadWritesAnMp3IntoExports() throws Exception {
        openWorkspace();
        act(":type " + row("Text to speak") + " Hi", ":press " + row("[Download MP3]"));
        Path exports = game.resolve("elmevex/exports");
        await(() -> Files.isDirectory(exports) && exports.toFile().list().length > 0);
        try (Stream<Path> files = Files.list(exports)) {
            Path mp3 = files.findFirst().orElseThrow();
            assertTrue(mp3.toString().endsWith(".mp3"));
            assertTrue(PcmAudio.decodeMp3(Files.readAllBytes(mp3)).samples().length > 0);
        }
    }

    @Test
    void rulesScreenEditsAndSavesTheLists() throws Exception {
        act(":settings");
        act(":press " + row("[Command rules]"));
        act(":type " + row("Leading arguments") + " x", ":press " + row("[Add / update whitelist"));
        row("Skip must be a number from 0 to 100");
        act(":type " + row("Command name") + " /whisper", ":type " + row("Leading arguments") + " 1");
        act(":press " + row("[Toggle suppression"), ":press " + row("[Add / update whitelist"));
        row("/whisper · skip 1 · execute normally");
        act(":press " + row("[Edit /whisper]"));
        row("Command name (optional leading /): whisper");
        act(":type " + row("Command name") + " spam", ":press " + row("[Add to blacklist]"));
        String saved = Files.readString(game.resolve("config/elmevex/commands.json"));
        assertTrue(saved.contains("whisper") && saved.contains("spam"), saved);
        act(":press " + row("[Remove /spam from blacklist]"));
        act(":press " + row("[Remove /whisper from whitelist]"));
        assertFalse(mod.rules.whitelist().containsKey("whisper") || mod.rules.blacklist().contains("spam"));
    }

    @Test
    void addonsTabSavesEveryOptionAndOpensTheScreens() throws Exception {
        act(":settings");
        act(":press " + row("Voice only: OFF"), ":choose " + (row("Speak in") + 1) + " 1");
        act(":slide " + row("Repeat:") + " 1");
        String saved = Files.readString(game.resolve("config/elmevex/settings.json"));
        assertTrue(saved.matches("(?s).*\"voiceOnly\": true.*\"repeat\": 5.*\"language\": \"de\".*"), saved);
        act(":press " + row("[Command rules]"));
        assertEquals("ElmeVex · Command rules", title());
        act(":press 0");
        act(":press " + row("[Open speech workspace]"));
        assertEquals("ElmeVex · Speech workspace", title());
    }

    @Test
    void piperSpeaksThroughTheBundledWorkerWithItsOptions() throws Exception {
        Path model = twoSpeakers(game.resolve("two.onnx"));
        mod.piper.save(options(PiperSettings.defaults().withPaths("", model.toString(), "", "")));
        act(":settings");
        act(":choose " + row("Classic eSpeak ▼") + " 1");
        int before = sent();
        assertTrue(ClientSendMessageEvents.ALLOW_CHAT.invoker().allowSendChatMessage(TWO));
        awaitSpeech(before);
        short[] expected;
        PiperJNI.loadLibrary();
        try (PiperVoice voice = PiperJNI.loadVoice(model, Path.of(model + ".json"))) {
            expected = voice.textToAudio(TWO, new PiperSynthesizeOptions(1, 1.5f, 0.3f, 0.5f, 0.4f));
        }
        assertArrayEquals(frames(new PcmAudio(expected, 22050)), spoken(before));
    }

    @Test
    void piperSpeaksThroughACustomExecutableWithItsFlags() throws Exception {
        Path data;
        try (Stream<Path> lib = Files.list(Path.of("/usr/lib"))) {
            data = lib.map(dir -> dir.resolve("espeak-ng-data")).filter(Files::isDirectory).findFirst().orElseThrow();
        }
        Path tashkeel = Files.writeString(game.resolve("model.ort"), ""), model = twoSpeakers(game.resolve("two.onnx"));
        String piper = Path.of("../../piperjni/target/piper").toAbsolutePath().toString();
        mod.piper.save(options(PiperSettings.defaults().withPaths(piper, model.toString(), data.toString(), tashkeel.toString())
                .withPauses(Map.of("a", 0.1))));
        mod.settings.engine.set(1);
        int before = sent();
        assertTrue(mod.speech.speak(TWO, false));
        awaitSpeech(before);
        Path wav = game.resolve("expected.wav");
        Process process = new ProcessBuilder(piper, "--model", model.toString(), "--output_file", wav.toString(),
                "--speaker", "1", "--length_scale", "1.5", "--noise_scale", "0.3", "--noise_w", "0.5",
                "--sentence_silence", "0.4", "--phoneme_silence", "a", "0.1").start();
        try (OutputStream input = process.getOutputStream()) {
            input.write(TWO.getBytes());
        }
        assertEquals(0, process.waitFor());
        assertArrayEquals(frames(PcmAudio.decodeWav(Files.readAllBytes(wav))), spoken(before));
    }

    @Test
    void piperProblemsReachThePlayer() throws Exception {
        mod.settings.engine.set(1);
        for (String[] paths : new String[][] {{"/missing/piper", ""}, {"", "/missing/voice.onnx"}}) {
            mod.piper.save(mod.piper.snapshot().withPaths(paths[0], paths[1], "", ""));
            assertFalse(mod.speech.speak("Hi", false));
            host.tick();
            assertTrue(lastChat().contains(paths[0] + paths[1]), lastChat());
        }
        mod.piper.save(mod.piper.snapshot().withPaths("", "", "", ""));
        String arch = System.getProperty("os.arch");
        System.setProperty("os.arch", "sparc");
        try {
            assertFalse(mod.speech.speak("Hi", false));
        } finally {
            System.setProperty("os.arch", arch);
        }
        host.tick();
        assertTrue(lastChat().endsWith("set a custom Piper executable in the advanced Piper controls"), lastChat());
    }

    @Test
    void piperControlsScanChooseSaveAndRestore() throws Exception {
        Path voices = game.resolve("elmevex/voices/extra");
        Files.createDirectories(voices);
        twoSpeakers(voices.resolve("two.onnx"));
        mod.settings.engine.set(1);
        openWorkspace();
        act(":press " + row("[Scan voice folder]"));
        await(() -> { host.tick(); return text().contains("Scan complete: 1 custom voice(s)."); });
        act(":choose " + (row("Voice model") + 1) + " 1");
        act(":choose " + (row("Speaker") + 1) + " 1");
        act(":slide " + (row("Speed · length scale") + 2) + " 1");
        String saved = Files.readString(game.resolve("config/elmevex/piper.json"));
        assertTrue(saved.contains("two.onnx") && saved.matches("(?s).*\"speaker\": 1,.*\"lengthScale\": 4.0.*"), saved);
        act(":press " + row("[Reset Piper speech controls]"));
        assertEquals(1.0, mod.piper.snapshot().lengthScale());
        act(":press " + row("[Copy voice folder path]"));
        assertEquals(game.resolve("elmevex/voices").toString(), Minecraft.getInstance().keyboardHandler.getClipboard());
        act(":press " + row("[Show advanced"));
        act(":press " + row("[Restore bundled Piper resources]"));
        assertEquals("", mod.piper.snapshot().model());
    }

    @Test
    void hearSelfEchoesOnlyWhileOn() {
        mod.settings.hearSelf.set(true);
        int echoed = host.voice.loopbackSamples().size(), before = sent();
        assertTrue(mod.speech.speak("Hi", false));
        awaitSpeech(before);
        assertTrue(host.voice.loopbackSamples().size() > echoed);
        mod.settings.hearSelf.set(false);
        echoed = host.voice.loopbackSamples().size();
        before = sent();
        assertTrue(mod.speech.speak("Hi", false));
        awaitSpeech(before);
        assertEquals(echoed, host.voice.loopbackSamples().size());
    }

    /** A copy of the bundled voice with two speakers. */
    private static Path twoSpeakers(Path model) throws Exception {
        String json = new String(ElmeVex.class.getResourceAsStream("/elmevex/voices/en_US-elmevex-medium.onnx.json").readAllBytes());
        Files.writeString(model, "");
        Files.writeString(Path.of(model + ".json"), json.replace("\"num_speakers\": 1", "\"num_speakers\": 2")
                .replace("\"speaker_id_map\": {}", "\"speaker_id_map\": {\"a\": 0, \"b\": 1}"));
        return model;
    }

    /** Speaker 1 and options unlike every default, for the Piper tests to compare. */
    private static PiperSettings options(PiperSettings paths) {
        return paths.withSpeaker(1).with(SPEED, 1.5).with(VARIATION, 0.3).with(TIMING, 0.5).with(PAUSE, 0.4);
    }

    /** The player's steady level for the given seconds at 48 kHz. */
    private static short[] mic(double seconds) {
        short[] samples = new short[(int) (seconds * 48_000)];
        Arrays.fill(samples, (short) 1000);
        return samples;
    }

    /** Has the player say the level into the microphone through the host, from a WAV file. */
    private static void feed(double seconds) throws Exception {
        Path wav = game.resolve("mic.wav");
        Files.write(wav, PcmAudio.wav(mic(seconds), new AudioFormat(48_000, 16, 1, true, false)));
        act(":mic " + wav);
    }

    /** The frames the voice server received since before. */
    private static Stream<PlayerAudioPacket> since(int before) {
        List<PlayerAudioPacket> packets = host.voice.udpPackets();
        return packets.subList(before, packets.size()).stream();
    }

    /** Whether a frame of the player's level has gone out since before. */
    private static boolean micSent(int before) {
        return since(before).anyMatch(packet -> Arrays.equals(MIC_FRAME, packet.getData()));
    }

    /** What the voice server received since before, in sequence order. */
    private static byte[] spoken(int before) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        since(before).sorted(Comparator.comparingLong(PlayerAudioPacket::getSequenceNumber)).forEach(packet -> out.writeBytes(packet.getData()));
        return out.toByteArray();
    }

    /** The audio as the server's 48 kHz frames of 960 samples, the last one padded with silence. */
    private static byte[] frames(PcmAudio audio) {
        short[] samples = audio.resample(48_000);
        return PcmAudio.bytes(Arrays.copyOf(samples, (samples.length + 959) / 960 * 960));
    }

    /** After a moment, fewer frames have gone out since before than the whole of LONG has. */
    private static void assertCutShort(int before) throws Exception {
        long end = System.nanoTime() + 500_000_000L;
        while (System.nanoTime() < end) {
            host.tick();
            Thread.sleep(20);
        }
        int whole = frames(new SpeechGenerator().generate(LONG, mod.settings.snapshot(), null).audio()).length / 1920;
        assertTrue(sent() - before < whole, (sent() - before) + " of " + whole + " frames sent");
    }

    private static boolean command(String command) {
        return ClientSendMessageEvents.ALLOW_COMMAND.invoker().allowSendCommandMessage(command);
    }

    private static void openWorkspace() {
        act(":settings");
        act(":press " + row("[Open speech workspace]"));
    }

    private static void act(String... lines) {
        for (String line : lines) {
            try {
                assertTrue(host.handle(line));
            } catch (Exception exception) {
                throw new AssertionError(line, exception);
            }
            host.tick();
        }
    }

    private static String lastChat() {
        List<String> chat = Minecraft.getInstance().gui.hud.getChat().messages();
        return chat.get(chat.size() - 1);
    }

    private static String title() {
        return ScreenWrapper.getCurrentScreen().orElseThrow().getTitle().getString();
    }

    private static String text() {
        return String.join("\n", ExampleHost.rows().stream().map(ExampleHost.Row::text).toList());
    }

    /** The index of the first row that shows the text; fails when none does. */
    private static int row(String text) {
        List<ExampleHost.Row> rows = ExampleHost.rows();
        for (int i = 0; i < rows.size(); i++) if (rows.get(i).text().contains(text)) return i;
        throw new AssertionError("No row shows " + text + " in\n" + text());
    }

    private static int sent() {
        return host.voice.udpPackets().size();
    }

    /** Waits until new frames have gone out and the speech has finished. */
    private static void awaitSpeech(int before) {
        await(() -> sent() > before && mod.speech.status().equals("Ready"));
    }

    private static void await(BooleanSupplier condition) {
        long end = System.nanoTime() + 60_000_000_000L;
        while (!condition.getAsBoolean()) {
            assertTrue(System.nanoTime() < end, "Timed out; status: " + mod.speech.status());
            host.tick();
            try {
                Thread.sleep(20);
            } catch (InterruptedException exception) {
                throw new AssertionError(exception);
            }
        }
    }
}
