/*
 * A mixin into Block that runs at the head of popExperience and asks the chain-break scheduler for
 * a focused player. When none is set, vanilla runs unchanged.
 */
package in2bubble.allinone.veinminer.treefelle.mixin;

import in2bubble.allinone.veinminer.treefelle.logic.ChainBreakScheduler;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.Block;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(Block.class)
public class FocusedExperienceMixin {

    // When a player is focused, experience goes straight to them instead of dropping orbs.
    @Inject(method = "popExperience", at = @At("HEAD"), cancellable = true)
    private void deliverFocusedExperienceToPlayer(ServerLevel level, BlockPos position, int amount, CallbackInfo ci) {
        Player focusedPlayer = ChainBreakScheduler.currentFocusedExperiencePlayer();
        if (focusedPlayer == null) {
            return;
        }
        focusedPlayer.giveExperiencePoints(amount);
        // Cancelling at HEAD skips the rest of the vanilla method, so no orbs spawn for this
        // amount.
        ci.cancel();
    }
}
