/*
 * The example host: starts the mod as Fabric and Plasmo Voice would, over the stand-ins in stubs,
 * and then takes lines on stdin. It reads fabric.mod.json from the classpath (the mod's jar) and
 * calls each client entrypoint's onInitializeClient, lets the Plasmo Voice stand-in load the addon,
 * starts the FastHub stand-in and points elmevex.fasthub at it, and connects to the stand-in voice
 * server. A plain line is chat and a /line a command, both sent through the Fabric events; a line
 * starting with ':' is a host action (see HELP). Between lines it runs the microphone (a frame
 * every 20 ms), the client-thread tasks and the screen's tick, and after each line it writes what
 * the voice server received to voice-out.wav and the hear-self echo to hear-self.wav in the game
 * directory.
 */
package stubs.host;

import com.elmevex.audio.PcmAudio;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.message.v1.ClientSendMessageEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientPacketListener;

import stubs.fasthub.FastHubServer;

import su.plo.lib.mod.client.gui.components.AbstractScrollbar;
import su.plo.lib.mod.client.gui.components.AbstractSlider;
import su.plo.lib.mod.client.gui.components.Button;
import su.plo.lib.mod.client.gui.components.TextFieldWidget;
import su.plo.lib.mod.client.gui.screen.GuiScreen;
import su.plo.lib.mod.client.gui.screen.ScreenWrapper;
import su.plo.lib.mod.client.gui.widget.GuiAbstractWidget;
import su.plo.lib.mod.client.gui.widget.GuiWidgetListener;
import su.plo.lib.mod.client.render.gui.GuiRenderContext;
import su.plo.voice.client.VoiceClient;
import su.plo.voice.client.gui.settings.VoiceSettingsScreen;
import su.plo.voice.client.gui.settings.widget.DropDownWidget;
import su.plo.voice.client.gui.settings.widget.ToggleButton;
import su.plo.voice.proto.packets.udp.serverbound.PlayerAudioPacket;

public final class ExampleHost {
    private static final String HELP = String.join("\n",
            "[host] chat text | /command args | :settings (Plasmo Voice settings, Addons tab) | :show",
            "[host] :press ROW [WIDGET] | :type ROW TEXT | :choose ROW INDEX | :slide ROW 0..1",
            "[host] :mic FILE.wav | :wait SECONDS | :disconnect | :connect | :quit");

    /** One screen row: the lines it renders and the widgets it holds. */
    record Row(String text, List<? extends GuiWidgetListener> widgets) {}

    private final Path game;
    final VoiceClient voice = new VoiceClient(Woven.AudioCapture::new);

    ExampleHost(Path game) {
        this.game = game;
    }

    public static void main(String[] args) throws Exception {
        if (args.length != 1) {
            System.err.println("Usage: java -jar stubs/host/target/host-0.1.9.jar GAME_DIRECTORY");
            System.exit(2);
        }
        Path game = Path.of(args[0]).toAbsolutePath();
        Files.createDirectories(game);
        System.setProperty("fabric.gameDir", game.toString());
        try (FastHubServer fastHub = FastHubServer.start()) {
            System.setProperty("elmevex.fasthub", fastHub.address());
            ExampleHost host = new ExampleHost(game);
            host.start();
            System.out.println(HELP);
            host.run();
        }
        System.exit(0);
    }

    /** Fabric's start of the mod, Plasmo Voice's start of the addon, then joining the server. */
    void start() throws Exception {
        // Fabric: every client entrypoint named in the mod's fabric.mod.json.
        try (InputStream json = ExampleHost.class.getClassLoader().getResourceAsStream("fabric.mod.json")) {
            if (json == null) throw new IllegalStateException("No fabric.mod.json on the classpath");
            // Only the "client" entrypoints of the first fabric.mod.json found on the classpath
            // run here, each read as a plain class name and built with its no-argument
            // constructor. Fabric Loader collects entrypoints from every loaded mod and also
            // accepts object entries with an adapter and value, which getAsString cannot read.
            for (JsonElement entry : JsonParser.parseReader(new InputStreamReader(json, StandardCharsets.UTF_8))
                    .getAsJsonObject().getAsJsonObject("entrypoints").getAsJsonArray("client"))
                ((ClientModInitializer) Class.forName(entry.getAsString()).getDeclaredConstructor().newInstance())
                        .onInitializeClient();
        }
        // Plasmo Voice: inject and initialize the addons the mod handed to the loader, then join.
        voice.loadAddons();
        voice.connect();
        System.out.println("[host] connected to the stand-in voice server; game directory " + game);
    }

    private void run() throws Exception {
        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                for (String line; (line = in.readLine()) != null;) lines.add(line);
            } catch (Exception ignored) {
            }
            lines.add(":quit");
        }, "host stdin");
        reader.setDaemon(true);
        reader.start();

        for (boolean running = true; running;) {
            String line = lines.poll(50, TimeUnit.MILLISECONDS);
            tick();
            if (line == null) continue;
            System.out.println("> " + line);
            try {
                running = handle(line.strip());
            } catch (Exception exception) {
                System.out.println("[host] " + exception);
            }
            tick();
            writeWavs();
        }
        voice.shutdown();
    }

    void tick() {
        voice.getAudioCapture().tick();
        Minecraft.getInstance().runTasks();
        ScreenWrapper.getCurrentScreen().ifPresent(GuiScreen::tick);
    }

    boolean handle(String line) throws Exception {
        if (line.isEmpty()) return true;
        if (line.startsWith("/")) {
            boolean sent = ClientSendMessageEvents.ALLOW_COMMAND.invoker().allowSendCommandMessage(line.substring(1));
            System.out.println("[host] command " + (sent ? "sent: " : "withheld: ") + line);
            return true;
        }
        if (!line.startsWith(":")) {
            boolean sent = ClientSendMessageEvents.ALLOW_CHAT.invoker().allowSendChatMessage(line);
            System.out.println("[host] chat " + (sent ? "sent: " : "withheld: ") + line);
            return true;
        }
        String[] words = line.substring(1).split(" ", 3);
        switch (words[0]) {
            case "settings" -> {
                ScreenWrapper.openScreen(new VoiceSettingsScreen(Woven.AddonsTab::new));
                show();
            }
            case "show" -> show();
            case "press" -> {
                List<? extends GuiWidgetListener> widgets = row(words[1]).widgets();
                GuiWidgetListener widget = words.length > 2 ? widgets.get(Integer.parseInt(words[2]))
                        : widgets.stream().filter(w -> w instanceof Button || w instanceof ToggleButton).findFirst()
                        .orElseThrow(() -> new IllegalArgumentException("Nothing to press in row " + words[1]));
                if (widget instanceof Button button) button.onPress();
                else if (widget instanceof ToggleButton toggle) toggle.onPress();
                else if (widget instanceof DropDownWidget dropdown) dropdown.setOpen(!dropdown.isOpen());
                else throw new IllegalArgumentException("Nothing to press in row " + words[1]);
                System.out.println("[host] pressed " + ((GuiAbstractWidget) widget).getMessage().getString());
            }
            case "type" -> find(words[1], TextFieldWidget.class).setValue(words.length > 2 ? words[2] : "");
            case "choose" -> find(words[1], DropDownWidget.class).select(Integer.parseInt(words[2]));
            case "slide" -> find(words[1], AbstractSlider.class).setValue(Double.parseDouble(words[2]));
            case "mic" -> {
                short[] samples = PcmAudio.decodeWav(Files.readAllBytes(Path.of(line.substring(5).strip()))).resample(48_000);
                voice.getAudioCapture().feed(samples);
                System.out.println("[host] feeding " + samples.length + " samples into the microphone");
            }
            case "wait" -> {
                long end = System.nanoTime() + (long) (Double.parseDouble(words[1]) * 1e9);
                while (System.nanoTime() < end) {
                    tick();
                    Thread.sleep(50);
                }
            }
            case "disconnect" -> {
                // The DISCONNECT event gets a newly made ClientPacketListener, whereas Fabric
                // hands listeners the game's own connection handler at a real disconnect.
                ClientPlayConnectionEvents.DISCONNECT.invoker().onPlayDisconnect(new ClientPacketListener(), Minecraft.getInstance());
                voice.disconnect();
                System.out.println("[host] disconnected");
            }
            case "connect" -> {
                voice.connect();
                System.out.println("[host] connected");
            }
            case "quit" -> {
                return false;
            }
            default -> System.out.println(HELP);
        }
        return true;
    }

    /** The current screen's rows: each scroll list entry, and each other widget, in order. */
    static List<Row> rows() {
        GuiScreen screen = ScreenWrapper.getCurrentScreen().orElseThrow(() -> new IllegalStateException("No screen is open; try :settings"));
        List<Row> rows = new ArrayList<>();
        for (GuiWidgetListener widget : screen.widgets()) {
            if (widget instanceof AbstractScrollbar<?> list) {
                for (AbstractScrollbar.Entry entry : list.children()) {
                    GuiRenderContext context = new GuiRenderContext();
                    entry.updatePosition(context, rows.size(), 0, 0, list.getContainerWidth(), 0, 0, false, 0);
                    entry.render(context, rows.size(), 0, 0, list.getContainerWidth(), 0, 0, false, 0);
                    rows.add(new Row(String.join(" | ", context.lines()), entry.widgets()));
                }
            } else if (widget instanceof GuiAbstractWidget single) {
                GuiRenderContext context = new GuiRenderContext();
                single.render(context, 0, 0, 0);
                rows.add(new Row(String.join(" | ", context.lines()), List.of(single)));
            }
        }
        return rows;
    }

    private static void show() {
        System.out.println("== " + ScreenWrapper.getCurrentScreen().orElseThrow().getTitle().getString() + " ==");
        List<Row> rows = rows();
        for (int i = 0; i < rows.size(); i++) System.out.printf("%3d: %s%n", i, rows.get(i).text());
    }

    private static Row row(String index) {
        return rows().get(Integer.parseInt(index));
    }

    private static <T> T find(String index, Class<T> type) {
        return row(index).widgets().stream().filter(type::isInstance).map(type::cast).findFirst()
                .orElseThrow(() -> new IllegalArgumentException("Row " + index + " has no " + type.getSimpleName()));
    }

    /** Voice frames in sequence order at the server's 48 kHz, and the echo as the loopback got it. */
    void writeWavs() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        voice.udpPackets().stream().sorted(Comparator.comparingLong(PlayerAudioPacket::getSequenceNumber))
                .forEach(packet -> out.writeBytes(packet.getData()));
        write("voice-out.wav", out.toByteArray());
        out.reset();
        voice.loopbackSamples().forEach(samples -> out.writeBytes(PcmAudio.bytes(samples)));
        write("hear-self.wav", out.toByteArray());
    }

    private void write(String name, byte[] pcm) throws Exception {
        AudioFormat format = new AudioFormat(48_000, 16, 1, true, false);
        try (AudioInputStream audio = new AudioInputStream(new ByteArrayInputStream(pcm), format, pcm.length / 2)) {
            AudioSystem.write(audio, AudioFileFormat.Type.WAVE, game.resolve(name).toFile());
        }
    }
}
