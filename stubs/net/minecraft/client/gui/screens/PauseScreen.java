// Stand-in for Minecraft's PauseScreen (the game menu); the game's own buttons are left out.
package net.minecraft.client.gui.screens;

import net.minecraft.network.chat.Component;

public class PauseScreen extends Screen {
    public PauseScreen(boolean showPauseMenu) {
        super(Component.literal("Game Menu"));
    }
}
