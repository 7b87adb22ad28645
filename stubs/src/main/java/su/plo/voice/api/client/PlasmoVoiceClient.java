/*
 * Plain stand-in for Plasmo Voice's client API; the shared addon loader is the client stand-in's.
 */
package su.plo.voice.api.client;

import java.util.Optional;

import su.plo.voice.api.addon.AddonsLoader;
import su.plo.voice.api.client.audio.capture.ClientActivationManager;
import su.plo.voice.api.client.audio.capture.ClientAudioCapture;
import su.plo.voice.api.client.audio.source.ClientSourceManager;
import su.plo.voice.api.client.config.ClientConfig;
import su.plo.voice.api.client.connection.ServerConnection;
import su.plo.voice.api.client.connection.ServerInfo;
import su.plo.voice.api.client.socket.UdpClientManager;
import su.plo.voice.api.event.EventBus;
import su.plo.voice.client.VoiceClient;

public interface PlasmoVoiceClient {
    static AddonsLoader getAddonsLoader() { return VoiceClient.ADDONS_LOADER; }
    EventBus getEventBus();
    Optional<ServerConnection> getServerConnection();
    Optional<ServerInfo> getServerInfo();
    UdpClientManager getUdpClientManager();
    ClientConfig getConfig();
    ClientAudioCapture getAudioCapture();
    ClientActivationManager getActivationManager();
    ClientSourceManager getSourceManager();
}
