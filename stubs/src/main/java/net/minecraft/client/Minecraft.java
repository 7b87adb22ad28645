/*
 * Plain stand-in for Minecraft's client: the singleton with its client-thread task queue (any
 * thread may execute; the host drains it with runTasks on its own thread), the player (null until
 * the host connects), the HUD, the keyboard handler and the font.
 */
package net.minecraft.client;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.player.LocalPlayer;

public class Minecraft {
    private static final Minecraft INSTANCE = new Minecraft();
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    public volatile LocalPlayer player;
    public final Gui gui = new Gui();
    public final KeyboardHandler keyboardHandler = new KeyboardHandler();
    public final Font font = new Font();
    private Minecraft() {}
    public static Minecraft getInstance() { return INSTANCE; }
    public void execute(Runnable task) { tasks.add(task); }

    public void runTasks() {
        Runnable task;
        while ((task = tasks.poll()) != null) task.run();
    }
}
