/*
 * Adds one button that opens the mod's settings screen to the pause menu, passing the pause screen
 * to the settings screen as its parent.
 */
package in2bubble.allinone.veinminer.treefelle.client;

import in2bubble.allinone.veinminer.treefelle.client.gui.ModSettingsScreen;

import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.PauseScreen;
import net.minecraft.network.chat.Component;
import net.minecraftforge.client.event.ScreenEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;

/** Adds a config entry point to Minecraft's pause menu. */
public final class ForgeClientEvents {
    private ForgeClientEvents() {}

    @SubscribeEvent
    public static void addPauseMenuButton(ScreenEvent.Init.Post event) {
        // This runs after every screen initialises, so any screen that is not a PauseScreen is
        // left untouched.
        if (!(event.getScreen() instanceof PauseScreen screen)) {
            return;
        }

        int buttonWidth = 204;
        // This centres the button on half of f_96543_, for example 427 / 2 - 204 / 2 = 213 - 102 =
        // 111 with integer division.
        int buttonX = screen.f_96543_ / 2 - buttonWidth / 2;
        // Placed below the stock pause menu rows.
        int buttonY = screen.f_96544_ / 4 + 144;
        Button button = Button.m_253074_(Component.m_237113_("All-in-One Options"),
                        pressed -> screen.getMinecraft().m_91152_(new ModSettingsScreen(screen)))
                .m_252987_(buttonX, buttonY, buttonWidth, 20)
                .m_253136_();
        // Registering through the event attaches the button to the screen that was just
        // initialised.
        event.addListener(button);
    }
}
