/*
 * Mixin accessor that exposes a setter for AbstractWidget's height field, letting widgets be
 * resized after they are built.
 */
package in2bubble.allinone.veinminer.treefelle.client.mixin;

import net.minecraft.client.gui.components.AbstractWidget;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(AbstractWidget.class)
public interface AbstractWidgetAccessor {
    @Accessor("height")
    void allInOne$setHeight(int height);
}
