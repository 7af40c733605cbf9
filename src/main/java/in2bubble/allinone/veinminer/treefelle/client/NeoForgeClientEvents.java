/*
 * Adds a centred button to the pause menu after that screen initialises, which opens the mod's
 * settings screen with the pause screen passed in.
 */
package in2bubble.allinone.veinminer.treefelle.client;

import in2bubble.allinone.veinminer.treefelle.client.gui.ModSettingsScreen;

import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.PauseScreen;
import net.minecraft.network.chat.Component;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.client.event.ScreenEvent;

public final class NeoForgeClientEvents {
    private NeoForgeClientEvents() {
    }

    @SubscribeEvent
    public static void addPauseMenuButton(final ScreenEvent.Init.Post event) {
        // Every other screen's init event is ignored.
        if (!(event.getScreen() instanceof PauseScreen screen)) {
            return;
        }

        int width = 204;
        // Centres the 204-pixel button: on a 400-wide screen, x = 200 - 102 = 98.
        int x = screen.width / 2 - width / 2;
        int y = screen.height / 4 + 144;

        // The button is 20 pixels tall, and clicking it replaces the current screen.
        event.addListener(Button.builder(Component.literal("All-in-One Options"), button -> screen.getMinecraft().setScreen(new ModSettingsScreen(screen)))
                .bounds(x, y, width, 20)
                .build());
    }
}
