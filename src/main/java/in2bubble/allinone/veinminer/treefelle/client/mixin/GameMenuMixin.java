/*
 * Adds a button to the pause screen that opens ModSettingsScreen with the pause screen as its
 * parent. The button is added at the end of init with zero alpha, so it still takes clicks but
 * vanilla draws nothing visible for it. Its visible look is painted by a hook at the end of
 * render, on top of the screen, from the button's current bounds and hover state.
 */
package in2bubble.allinone.veinminer.treefelle.client.mixin;

import in2bubble.allinone.veinminer.treefelle.client.gui.ModSettingsScreen;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.PauseScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(PauseScreen.class)
public abstract class GameMenuMixin extends Screen {
    private Button settingsButton;

    protected GameMenuMixin(net.minecraft.network.chat.Component title) {
        super(title);
    }

    @Inject(method = "init()V", at = @At("TAIL"))
    private void onInit(CallbackInfo ci) {
        // The 204-wide box starts 102 left of centre, so it is centred: on a 320-wide screen x is
        // 58 and the box spans 58 to 262.
        this.settingsButton = Button.builder(net.minecraft.network.chat.Component.empty(),
                        button -> {
                            if (this.minecraft != null) {
                                this.minecraft.setScreen(new ModSettingsScreen(this));
                            }
                        })
                .bounds(this.width / 2 - 102, this.height / 4 + 144, 204, 20)
                .build();
        // Invisible button; its look is drawn in renderCustomButtonOverlay
        this.settingsButton.setAlpha(0.0f);
        this.addRenderableWidget(this.settingsButton);
    }

    @Inject(method = "render", at = @At("TAIL"))
    private void renderCustomButtonOverlay(GuiGraphics context, int mouseX, int mouseY, float delta, CallbackInfo ci) {
        // Nothing is drawn until init has created the button, or while it is hidden.
        if (this.settingsButton != null && this.settingsButton.visible) {
            int x = this.settingsButton.getX();
            int y = this.settingsButton.getY();
            int w = this.settingsButton.getWidth();
            int h = this.settingsButton.getHeight();
            boolean hover = this.settingsButton.isMouseOver(mouseX, mouseY);

            int border = hover ? 0xFF8B7CF6 : 0xFF343A52;
            int bg     = hover ? 0xFF2A3045 : 0xFF1B1F2D;
            int accent = hover ? 0xFFA394FF : 0xFF8B7CF6;

            // Fills are layered: the full rectangle in the border colour, the area inset by 1
            // pixel in the background colour to leave a 1-pixel frame, then a 3-pixel accent strip
            // on the left edge.
            context.fill(x, y, x + w, y + h, border);
            context.fill(x + 1, y + 1, x + w - 1, y + h - 1, bg);
            context.fill(x + 1, y + 1, x + 4, y + h - 1, accent);
            // Text is centred vertically for an 8-pixel-high line, so with height 20 it sits 6
            // pixels below the top.
            context.drawCenteredString(Minecraft.getInstance().font,
                    net.minecraft.network.chat.Component.literal("All-in-One Options"),
                    x + w / 2, y + (h - 8) / 2, 0xFFFFFFFF);
        }
    }
}
