/*
 * Plain stand-in for Plasmo Voice's client. It loads the addons handed to the shared loader
 * (injecting itself into their @InjectPlasmoVoice fields), runs an event bus over @EventSubscribe
 * methods, and keeps a connection state the host switches with connect/disconnect: server info
 * (48 kHz, 960-sample frames, no encoder info, no encryption), a proximity activation (distance
 * 16), a UDP client and a server connection that keep the packets sent. Loopback sources keep
 * what is written to them. The microphone capture is made with this client, which it sends through.
 */
package su.plo.voice.client;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Function;

import javax.sound.sampled.AudioFormat;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;

import su.plo.config.entry.ConfigEntry;
import su.plo.voice.api.addon.AddonInitializer;
import su.plo.voice.api.addon.AddonsLoader;
import su.plo.voice.api.addon.InjectPlasmoVoice;
import su.plo.voice.api.audio.codec.AudioEncoder;
import su.plo.voice.api.client.PlasmoVoiceClient;
import su.plo.voice.api.client.audio.capture.ClientActivation;
import su.plo.voice.api.client.audio.capture.ClientActivationManager;
import su.plo.voice.api.client.audio.device.AlContextAudioDevice;
import su.plo.voice.api.client.audio.device.source.AlSource;
import su.plo.voice.api.client.audio.source.ClientSourceManager;
import su.plo.voice.api.client.audio.source.LoopbackSource;
import su.plo.voice.api.client.config.ClientConfig;
import su.plo.voice.api.client.connection.ServerConnection;
import su.plo.voice.api.client.connection.ServerInfo;
import su.plo.voice.api.client.socket.UdpClient;
import su.plo.voice.api.client.socket.UdpClientManager;
import su.plo.voice.api.encryption.Encryption;
import su.plo.voice.api.event.EventBus;
import su.plo.voice.api.event.EventSubscribe;
import su.plo.voice.client.audio.capture.VoiceAudioCapture;
import su.plo.voice.proto.data.audio.capture.VoiceActivation;
import su.plo.voice.proto.packets.Packet;
import su.plo.voice.proto.packets.udp.serverbound.PlayerAudioPacket;

public class VoiceClient implements PlasmoVoiceClient {
    private static final List<Object> PENDING = Collections.synchronizedList(new ArrayList<>());
    /** The shared loader behind PlasmoVoiceClient.getAddonsLoader(); loadAddons takes what it holds. */
    public static final AddonsLoader ADDONS_LOADER = PENDING::add;
    private static final int FRAME_SIZE = 960;

    // Record components named like the interface methods implement them.
    private record Handler(Object listener, Method method) {}
    private record Activation(UUID getId, boolean isDisabled, int getDistance) implements ClientActivation {}

    private record Switches(ConfigEntry<Boolean> getDisabled, ConfigEntry<Boolean> getMicrophoneDisabled)
            implements ClientConfig.Voice {}

    private final VoiceAudioCapture capture;
    private final List<Object> addons = new ArrayList<>();
    private final List<Handler> handlers = Collections.synchronizedList(new ArrayList<>());
    private final List<PlayerAudioPacket> udpPackets = Collections.synchronizedList(new ArrayList<>());
    private final List<Packet<?>> tcpPackets = Collections.synchronizedList(new ArrayList<>());
    private final List<short[]> loopback = Collections.synchronizedList(new ArrayList<>());
    private final ClientActivation proximity = new Activation(VoiceActivation.PROXIMITY_ID, false, 16);
    private final Switches switches = new Switches(new ConfigEntry<>(false), new ConfigEntry<>(false));
    private volatile ServerInfo serverInfo;
    private volatile ServerConnection connection;
    private volatile UdpClient udp;

    private final EventBus eventBus = new EventBus() {
        @Override public void register(Object addon, Object listener) {
            for (Class<?> type = listener.getClass(); type != null; type = type.getSuperclass()) {
                for (Method method : type.getDeclaredMethods()) {
                    if (!method.isAnnotationPresent(EventSubscribe.class) || method.getParameterCount() != 1) continue;
                    method.setAccessible(true);
                    handlers.add(new Handler(listener, method));
                }
            }
        }

        @Override public <E> E fire(E event) {
            // Handlers run in plain registration order with no priorities or cancellation, unlike
            // Plasmo Voice's bus, which orders handlers by the priority set on EventSubscribe.
            for (Handler handler : copy(handlers)) {
                if (!handler.method().getParameterTypes()[0].isInstance(event)) continue;
                try {
                    handler.method().invoke(handler.listener(), event);
                } catch (InvocationTargetException | IllegalAccessException e) {
                    throw new IllegalStateException("Event handler failed: " + handler.method(), e.getCause());
                }
            }
            return event;
        }
    };

    private final ServerInfo.VoiceInfo voiceInfo = new ServerInfo.VoiceInfo() {
        // The rate is fixed at 48 kHz here, while Plasmo Voice builds the format from the sample
        // rate the server sends.
        @Override public AudioFormat createFormat(boolean stereo) { return new AudioFormat(48000f, 16, stereo ? 2 : 1, true, false); }
        @Override public int getFrameSize() { return FRAME_SIZE; }
        @Override public ServerInfo.CaptureInfo getCaptureInfo() { return () -> null; }
    };

    private final UdpClientManager udpManager = new UdpClientManager() {
        @Override public boolean isConnected() { return udp != null; }
        @Override public Optional<UdpClient> getClient() { return Optional.ofNullable(udp); }
    };

    public VoiceClient(Function<PlasmoVoiceClient, ? extends VoiceAudioCapture> capture) { this.capture = capture.apply(this); }

    public void loadAddons() {
        List<Object> loading;
        synchronized (PENDING) {
            loading = new ArrayList<>(PENDING);
            PENDING.clear();
        }
        // The @Addon annotation is neither read nor required here, so any object handed to the
        // loader is loaded; Plasmo Voice's loader reads the addon's id, version and scope from it.
        for (Object addon : loading) {
            for (Class<?> type = addon.getClass(); type != null; type = type.getSuperclass()) {
                for (Field field : type.getDeclaredFields()) {
                    if (!field.isAnnotationPresent(InjectPlasmoVoice.class)) continue;
                    field.setAccessible(true);
                    try { field.set(addon, this); } catch (IllegalAccessException e) { throw new IllegalStateException(e); }
                }
            }
            addons.add(addon);
            if (addon instanceof AddonInitializer initializer) initializer.onAddonInitialize();
        }
    }

    public void shutdown() {
        for (Object addon : addons) if (addon instanceof AddonInitializer initializer) initializer.onAddonShutdown();
        addons.clear();
    }

    /** Every connect makes new server info and connection objects, as a real reconnect would. */
    public void connect() {
        serverInfo = new ServerInfo() {
            @Override public VoiceInfo getVoiceInfo() { return voiceInfo; }
            @Override public Optional<Encryption> getEncryption() { return Optional.empty(); }
            // Never called: without encoder info the mod sends raw PCM.
            @Override public AudioEncoder createOpusEncoder(boolean stereo) {
                throw new UnsupportedOperationException("The stand-in server sends no Opus encoder info");
            }
        };
        connection = new ServerConnection() {
            @Override public void sendPacket(Packet<?> packet) { tcpPackets.add(packet); }
        };
        udp = new UdpClient() {
            @Override public void sendPacket(Packet<?> packet) {
                // Packets other than PlayerAudioPacket are dropped and only audio packets are kept
                // for udpPackets, while a real UDP client sends every packet it is given.
                if (packet instanceof PlayerAudioPacket audio) udpPackets.add(audio);
            }
        };
        Minecraft.getInstance().player = new LocalPlayer();
    }

    public void disconnect() {
        udp = null;
        connection = null;
        serverInfo = null;
        Minecraft.getInstance().player = null;
    }

    public List<PlayerAudioPacket> udpPackets() { return copy(udpPackets); }
    public List<Packet<?>> tcpPackets() { return copy(tcpPackets); }
    public List<short[]> loopbackSamples() { return copy(loopback); }

    @Override public EventBus getEventBus() { return eventBus; }
    @Override public Optional<ServerConnection> getServerConnection() { return Optional.ofNullable(connection); }
    @Override public Optional<ServerInfo> getServerInfo() { return Optional.ofNullable(serverInfo); }
    @Override public UdpClientManager getUdpClientManager() { return udpManager; }
    @Override public ClientConfig getConfig() { return () -> switches; }
    @Override public VoiceAudioCapture getAudioCapture() { return capture; }
    @Override public ClientSourceManager getSourceManager() { return relative -> new Loopback(); }

    @Override public ClientActivationManager getActivationManager() {
        // The server hands out activations on connect, so none exist while disconnected.
        return id -> serverInfo != null && proximity.getId().equals(id) ? Optional.of(proximity) : Optional.empty();
    }

    private static <T> List<T> copy(List<T> list) {
        synchronized (list) {
            return new ArrayList<>(list);
        }
    }

    /** A loopback source that keeps what is written; its OpenAL source is always stopped. */
    private final class Loopback implements LoopbackSource {
        private volatile AlSource source;
        private volatile boolean closed;

        @Override public void initialize(boolean stereo) {
            source = new AlSource() {
                // runInContextBlocking just runs the task at once on the caller's thread, while
                // Plasmo Voice runs it on the device's OpenAL context thread and waits for it to
                // finish.
                @Override public AlContextAudioDevice getDevice() { return Runnable::run; }
                @Override public State getState() { return State.STOPPED; }
            };
        }

        /**
         * Written samples are copied and kept for loopbackSamples but never played, unlike Plasmo
         * Voice's loopback source, which plays them through OpenAL.
         */
        @Override public void write(short[] samples) { loopback.add(samples.clone()); }
        @Override public Optional<? extends AlSource> getSource() { return Optional.ofNullable(source); }
        @Override public boolean isClosed() { return closed; }
        @Override public void close() { closed = true; }
    }
}
