/*
 * Adds a "VeinMiner Settings" button to every pause screen, which opens ModSettingsScreen with
 * that pause screen passed in. onScreenInit creates a fully transparent but clickable button and
 * records it in BUTTONS under its screen. onScreenRender then looks the button up again and paints
 * its look over the vanilla rendering. The two handlers share only that map, so drawing depends on
 * init having run for the same screen instance.
 */
package in2bubble.allinone.veinminer.treefelle.client;

import in2bubble.allinone.veinminer.treefelle.client.gui.ModSettingsScreen;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.PauseScreen;
import net.minecraft.network.chat.Component;
import net.minecraftforge.client.event.ScreenEvent;

@SuppressWarnings("removal")
final class ForgePauseMenuHandler {
    /**
     * Weak keys let an entry disappear once its pause screen is no longer referenced. A repeated
     * init of the same screen overwrites the old button.
     */
    private static final Map<PauseScreen, Button> BUTTONS = new WeakHashMap<>();

    private ForgePauseMenuHandler() {
    }

    static void register() {
        ScreenEvent.Init.Post.BUS.addListener(ForgePauseMenuHandler::onScreenInit);
        ScreenEvent.Render.Post.BUS.addListener(ForgePauseMenuHandler::onScreenRender);
    }

    private static void onScreenInit(ScreenEvent.Init.Post event) {
        if (!(event.getScreen() instanceof PauseScreen pauseScreen)) {
            return;
        }
        // Transparent button; its look is drawn in onScreenRender.
        Button button = Button.builder(
                        Component.empty(),
                        ignored -> Minecraft.getInstance().setScreenAndShow(new ModSettingsScreen(pauseScreen))
                )
                .bounds(pauseScreen.width / 2 - 102, pauseScreen.height / 4 + 144, 204, 20)
                .build();
        // Alpha 0 hides the vanilla drawing while clicks and hover still work, leaving all visuals
        // to onScreenRender.
        button.setAlpha(0.0F);
        event.addListener(button);
        BUTTONS.put(pauseScreen, button);
    }

    private static void onScreenRender(ScreenEvent.Render.Post event) {
        if (!(event.getScreen() instanceof PauseScreen pauseScreen)) {
            return;
        }
        Button button = BUTTONS.get(pauseScreen);
        // Nothing is drawn over a hidden button, so the custom look never shows without a
        // clickable area beneath it.
        if (button == null || !button.visible) {
            return;
        }

        int x = button.getX();
        int y = button.getY();
        int w = button.getWidth();
        int h = button.getHeight();
        boolean hovered = button.isMouseOver(event.getMouseX(), event.getMouseY());
        int bgColor = hovered ? 0xFF2A3045 : 0xFF1B1F2D;
        int borderColor = hovered ? 0xFF8B7CF6 : 0xFF343A52;
        int accentColor = hovered ? 0xFFA394FF : 0xFF8B7CF6;

        GuiGraphicsExtractor graphics = event.getGuiGraphics();
        // The border fills the whole rectangle, the background is inset by 1 pixel, and a 3-pixel
        // accent strip runs down the left edge inside the border.
        graphics.fill(x, y, x + w, y + h, borderColor);
        graphics.fill(x + 1, y + 1, x + w - 1, y + h - 1, bgColor);
        graphics.fill(x + 1, y + 1, x + 4, y + h - 1, accentColor);

        Minecraft mc = Minecraft.getInstance();
        graphics.centeredText(
                mc.font,
                Component.literal("VeinMiner Settings"),
                x + w / 2,
                y + (h - 8) / 2,
                0xFFFFFFFF
        );
    }
}
