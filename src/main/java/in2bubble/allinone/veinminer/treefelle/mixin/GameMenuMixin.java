/*
 * Adds a "VeinMiner Settings" button to the pause screen that opens ModSettingsScreen with the
 * pause screen as its parent. The button is registered as a normal widget at the end of init, so
 * it still gets clicks and hover checks, but it is made fully transparent. After render-state
 * extraction, a custom panel is painted over its bounds. The settingsButton field links the two
 * injections.
 */
package in2bubble.allinone.veinminer.treefelle.mixin;

import in2bubble.allinone.veinminer.treefelle.gui.ModSettingsScreen;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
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

	protected GameMenuMixin(Component title) {
		super(title);
	}

	@Inject(method = "init()V", at = @At("TAIL"))
	private void onInit(CallbackInfo ci) {
		// The label is empty because the overlay draws the text. The bounds centre a 204-wide
		// button, so a width of 480 gives x from 138 to 342.
		settingsButton = Button.builder(Component.empty(), button -> {
			if (this.minecraft != null) {
				this.minecraft.setScreenAndShow(new ModSettingsScreen(this));
			}
		})
			.bounds(this.width / 2 - 102, this.height / 4 + 144, 204, 20)
				.build();
		// The vanilla look is hidden; the button is drawn by renderCustomButtonOverlay
		settingsButton.setAlpha(0.0f);
		this.addRenderableWidget(settingsButton);
	}

	@Inject(method = "extractRenderState", at = @At("TAIL"))
	private void renderCustomButtonOverlay(GuiGraphicsExtractor context, int mouseX, int mouseY, float delta, CallbackInfo ci) {
		// The field is still null if extraction runs before init has added the button.
		if (settingsButton == null || !settingsButton.visible) {
			return;
		}

		int x = settingsButton.getX();
		int y = settingsButton.getY();
		int w = settingsButton.getWidth();
		int h = settingsButton.getHeight();
		boolean hover = settingsButton.isMouseOver(mouseX, mouseY);

		int border = hover ? 0xFF8B7CF6 : 0xFF343A52;
		int fill = hover ? 0xFF2A3045 : 0xFF1B1F2D;
		int accent = hover ? 0xFFA394FF : 0xFF8B7CF6;

		// Three layers are drawn: the full border, a fill inset by one pixel, then a three-pixel
		// accent strip on the left edge.
		context.fill(x, y, x + w, y + h, border);
		context.fill(x + 1, y + 1, x + w - 1, y + h - 1, fill);
		context.fill(x + 1, y + 1, x + 4, y + h - 1, accent);

		// With a height of 20, the text baseline lands at y + 6.
		context.centeredText(Minecraft.getInstance().font, Component.literal("VeinMiner Settings"), x + w / 2, y + (h - 8) / 2, 0xFFFFFFFF);
	}
}
