/*
 * Plain stand-in for Minecraft's ClientPacketListener: an empty handle passed to disconnect events.
 */
package net.minecraft.client.multiplayer;

public class ClientPacketListener {
}
