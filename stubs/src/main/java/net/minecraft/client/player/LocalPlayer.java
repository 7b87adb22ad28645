/*
 * Plain stand-in for Minecraft's LocalPlayer: only marks that a player exists.
 */
package net.minecraft.client.player;

public class LocalPlayer {
}
