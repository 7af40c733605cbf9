// Stand-in for Minecraft's client: the window, the screen shown, the level and connection of the world it joined.
package net.minecraft.client;

import com.mojang.blaze3d.platform.Window;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;

public class Minecraft {
    private static final Minecraft INSTANCE = new Minecraft();
    public final Font font = new Font();
    public Screen screen;
    public Level level;
    private final Window window = new Window(1920, 1080, 2.0D);
    private ClientPacketListener connection;
    private MinecraftServer singleplayerServer;

    public static Minecraft getInstance() {
        return INSTANCE;
    }

    public Window getWindow() {
        return window;
    }

    public ClientPacketListener getConnection() {
        return connection;
    }

    public boolean hasSingleplayerServer() {
        return singleplayerServer != null;
    }

    public void execute(Runnable task) {
        task.run();
    }

    public void setScreen(Screen screen) {
        if (this.screen != null) {
            this.screen.removed();
        }
        this.screen = screen;
        if (screen != null) {
            screen.init(this, window.getGuiScaledWidth(), window.getGuiScaledHeight());
        }
    }

    /** Stand-in: this client joins the server as the given player; an integrated server's owner plays on it. */
    public void joinServer(MinecraftServer server, ServerPlayer player) {
        connection = new ClientPacketListener(player);
        level = player.level();
        singleplayerServer = server.isSingleplayerOwner(player.getGameProfile()) ? server : null;
    }
}
