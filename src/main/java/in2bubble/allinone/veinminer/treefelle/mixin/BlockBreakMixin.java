/*
 * Redirects experience drops and intercepts block-break calls on class_2248 to start chain
 * breaking. When ChainBreakScheduler reports a focused player, experience goes straight to that
 * player instead of being spawned in the world. The break hook acts only when world.method_8608()
 * is false, no chain is already running (the flag shared through
 * ChainBreakerLogic.inChainBreaking), and activation is requested. It then tries a matching custom
 * entry first, then axe/log, pickaxe/ore and shovel categories, each handing off to its
 * ChainBreakerLogic routine. On success it returns the original state and cancels, so the vanilla
 * method body does not run; on failure vanilla breaking proceeds.
 */
package in2bubble.allinone.veinminer.treefelle.mixin;

import in2bubble.allinone.veinminer.treefelle.config.ModConfig;
import in2bubble.allinone.veinminer.treefelle.logic.ChainBreakScheduler;
import in2bubble.allinone.veinminer.treefelle.logic.ChainBreakerLogic;

import net.minecraft.class_1303;
import net.minecraft.class_1657;
import net.minecraft.class_1799;
import net.minecraft.class_1937;
import net.minecraft.class_2248;
import net.minecraft.class_2338;
import net.minecraft.class_243;
import net.minecraft.class_2680;
import net.minecraft.class_3218;
import net.minecraft.class_3489;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(class_2248.class)
public class BlockBreakMixin {

    @Redirect(
        method = "method_9583",
        at = @At(
            value = "INVOKE",
            target = "Lnet/minecraft/class_1303;method_31493(Lnet/minecraft/class_3218;Lnet/minecraft/class_243;I)V"
        )
    )
    private void deliverFocusedExperienceToPlayer(class_3218 level, class_243 position, int amount) {
        // A non-null player means a chain break is currently collecting experience for that
        // player.
        class_1657 focusedPlayer = ChainBreakScheduler.currentFocusedExperiencePlayer();
        if (focusedPlayer != null) {
            // The amount is credited directly and the method returns, so no orb is also spawned;
            // without the return the same experience would be granted twice.
            focusedPlayer.method_7255(amount);
            return;
        }
        class_1303.method_31493(level, position, amount);
    }

    @Inject(method = "method_9576", at = @At("HEAD"), cancellable = true)
    private void onBlockBreak(class_1937 world, class_2338 pos, class_2680 state, class_1657 player,
                              CallbackInfoReturnable<class_2680> cir) {
        // サーバーサイドのみ処理
        if (world.method_8608()) return;
        // チェーン内再帰呼び出し防止
        if (ChainBreakerLogic.inChainBreaking) return;
        // 発動条件チェック（常時発動時はsneaking不要、それ以外はsneaking必須）
        if (!isActivationRequested(player)) return;

        class_1799 mainHandStack = player.method_6047();
        // Custom entries take priority over the built-in tool categories for the same block state.
        ModConfig.CustomEntry matchedEntry = ChainBreakerLogic.findMatchingEntry(state);

        if (matchedEntry != null) {
            // A matched custom entry with the wrong tool ends processing here, so built-in chains
            // are never tried for that block.
            if (!customToolMatchesEntry(mainHandStack, matchedEntry)) return;
            boolean success = ChainBreakerLogic.breakCustomBlocks(
                world, pos, player, mainHandStack, matchedEntry);
            if (success) {
                // Setting the original state as the return value and cancelling skips the vanilla
                // body; the chain routine has already broken the blocks.
                cir.setReturnValue(state);
                cir.cancel();
            }
            // This return also runs when the custom break fails, so a custom-matched block never
            // falls through to the built-in checks.
            return;
        }

        // 木こりの斧
        if (isAxe(mainHandStack) && ChainBreakerLogic.isLog(state)) {
            boolean success = ChainBreakerLogic.breakTree(
                world, pos, player, mainHandStack);

            if (success) {
                cir.setReturnValue(state);
                cir.cancel();
            }
            return;
        }

        // 採掘チェーン
        if (isPickaxe(mainHandStack) && ChainBreakerLogic.isOre(state)) {
            boolean success = ChainBreakerLogic.breakOreVein(
                world, pos, player, mainHandStack);
            if (success) {
                cir.setReturnValue(state);
                cir.cancel();
            }
            return;
        }

        // 塹堀チェーン
        if (isShovel(mainHandStack) && ChainBreakerLogic.isShovelMineable(state)) {
            boolean success = ChainBreakerLogic.breakShovelArea(
                world, pos, player, mainHandStack);
            if (success) {
                cir.setReturnValue(state);
                cir.cancel();
            }
        }
    }

    /**
     * Each tool check is a single tag test on the stack, with no check of durability or
     * enchantments.
     */
    private boolean isAxe(class_1799 stack) {
        return stack.method_31573(class_3489.field_42612);
    }

    private boolean isPickaxe(class_1799 stack) {
        return stack.method_31573(class_3489.field_42614);
    }

    private boolean isShovel(class_1799 stack) {
        return stack.method_31573(class_3489.field_42615);
    }

    /**
     * With ALWAYS_ACTIVE any break qualifies; otherwise player.method_18276() must be true.
     */
    private boolean isActivationRequested(class_1657 player) {
        return ModConfig.activationTriggerMode == ModConfig.ActivationMode.ALWAYS_ACTIVE
            || player.method_18276();
    }

    /**
     * The tool type is compared as an exact uppercase string; any other value, or null, yields
     * false and so blocks the custom chain.
     */
    private boolean customToolMatchesEntry(class_1799 stack, ModConfig.CustomEntry entry) {
        if ("PICKAXE".equals(entry.toolType)) return isPickaxe(stack);
        if ("SHOVEL".equals(entry.toolType)) return isShovel(stack);
        if ("AXE".equals(entry.toolType)) return isAxe(stack);
        return false;
    }
}
