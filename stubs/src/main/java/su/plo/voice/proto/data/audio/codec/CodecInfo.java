/*
 * Plain stand-in for Plasmo Voice's codec description; the stand-in server never sends one.
 */
package su.plo.voice.proto.data.audio.codec;

public class CodecInfo {
}
