/*
 * Plain stand-in for Plasmo Voice's device source.
 */
package su.plo.voice.api.client.audio.device.source;

public interface DeviceSource {
}
