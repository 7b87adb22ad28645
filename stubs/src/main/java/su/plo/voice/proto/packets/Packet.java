/*
 * Plain stand-in for Plasmo Voice's packet type (the handler type T is unused).
 */
package su.plo.voice.proto.packets;

public interface Packet<T> {
}
