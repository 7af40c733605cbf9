/*
 * Records positions where a player placed a block that ChainBreakerLogic.isLog accepts, by hooking
 * the return of the placement method on class_1747. Only successful placements made by a player
 * while world.method_8608() is false are passed to PlayerPlacedLogTracker.mark.
 */
package in2bubble.allinone.veinminer.treefelle.mixin;

import in2bubble.allinone.veinminer.treefelle.logic.ChainBreakerLogic;
import in2bubble.allinone.veinminer.treefelle.logic.PlayerPlacedLogTracker;

import net.minecraft.class_1657;
import net.minecraft.class_1747;
import net.minecraft.class_1750;
import net.minecraft.class_1937;
import net.minecraft.class_2338;
import net.minecraft.class_2680;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(class_1747.class)
public abstract class BlockItemMixin {

    @Inject(method = "method_7708", at = @At("RETURN"))
    private void trackPlayerPlacedLog(class_1750 context, class_2680 placementState,
                                      CallbackInfoReturnable<Boolean> cir) {
        // A false return means nothing was placed, so there is no position to track.
        if (!cir.getReturnValue()) return;

        class_1937 world = context.method_8045();
        class_1657 player = context.method_8036();

        // Placements with no player in the context are never marked.
        if (world.method_8608() || player == null) return;

        class_2338 pos = context.method_8037();
        // The state is read back from the world at the position rather than taken from
        // placementState.
        class_2680 placedState = world.method_8320(pos);
        if (ChainBreakerLogic.isLog(placedState)) {
            PlayerPlacedLogTracker.mark(world, pos);
        }
    }
}
