/*
 * Blocks a chain break before it starts when the held tool is too worn to pay for it. The hook
 * runs at the head of class_3225.method_14266 and uses the same inChainBreaking flag and
 * activation rule as BlockBreakMixin. modDurabilityCost repeats BlockBreakMixin's choice of custom
 * entry first, then built-in categories, and returns zero when no chain would apply. If the
 * remaining durability does not exceed the cost plus the configured reserve, the player gets a
 * message, an optional sound plays, and the destroy call returns false.
 */
package in2bubble.allinone.veinminer.treefelle.mixin;

import in2bubble.allinone.veinminer.treefelle.config.ModConfig;
import in2bubble.allinone.veinminer.treefelle.logic.ChainBreakerLogic;

import net.minecraft.class_1799;
import net.minecraft.class_1937;
import net.minecraft.class_2338;
import net.minecraft.class_2561;
import net.minecraft.class_2680;
import net.minecraft.class_3222;
import net.minecraft.class_3225;
import net.minecraft.class_3417;
import net.minecraft.class_3419;
import net.minecraft.class_3489;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(class_3225.class)
public class ServerPlayerGameModeMixin {

    /**
     * The player this game-mode instance acts for; all tool, world and message calls go through
     * it.
     */
    @Shadow protected class_3222 field_14008;

    // ブロック破壊の前に、連鎖破壊が発動する場合のツール耐久値をチェックする。
    // 耐久値が足りなければ警告を出し、破壊を中止する。
    @Inject(method = "method_14266", at = @At("HEAD"), cancellable = true)
    private void onDestroyBlock(class_2338 pos, CallbackInfoReturnable<Boolean> cir) {
        if (ChainBreakerLogic.inChainBreaking) return;
        if (!isActivationRequested()) return;

        class_1799 tool = field_14008.method_6047();
        if (!ModConfig.toolProtectionEnabled) return;
        if (ChainBreakerLogic.isUnbreakableTool(tool)) return;
        // Stacks for which method_7963() is false have no durability to protect and are skipped.
        if (!tool.method_7963()) return;

        class_1937 level = field_14008.method_37908();
        class_2680 state = level.method_8320(pos);
        int needed = modDurabilityCost(tool, state);
        // Zero means no chain routine matches this tool and block, so an ordinary break is never
        // blocked.
        if (needed == 0) return;

        // Example: max 250, damage 240 gives remaining 10; with needed 2 and reserve 8, 10 <= 10
        // blocks the break.
        int remaining = tool.method_7936() - tool.method_7919();
        if (remaining <= needed + ModConfig.toolDurabilityReserve) {
            field_14008.method_64398(class_2561.method_43470("Tool durability too low - chain break blocked!"));
            if (ModConfig.lowDurabilityWarningSound) {
                field_14008.method_37908().method_8396(
                    null,
                    field_14008.method_24515(),
                    class_3417.field_15075,
                    class_3419.field_15248,
                    0.8f,
                    0.75f
                );
            }
            // Cancelling at the head skips the whole method, so even the single targeted block is
            // not broken.
            cir.setReturnValue(false);
            cir.cancel();
        }
    }

    private boolean isActivationRequested() {
        return ModConfig.activationTriggerMode == ModConfig.ActivationMode.ALWAYS_ACTIVE
            || field_14008.method_18276();
    }

    /**
     * Built-in categories are gated by their enable flags and cost a fixed 2; custom entries use
     * the per-world multiplier from ModConfig.
     */
    private int modDurabilityCost(class_1799 tool, class_2680 state) {
        ModConfig.CustomEntry matchedEntry = ChainBreakerLogic.findMatchingEntry(state);
        if (matchedEntry != null) {
            if (customToolMatchesEntry(tool, matchedEntry)) {
                return ModConfig.getCustomBlockDurabilityMultiplier(field_14008.method_37908());
            }
            return 0;
        }
        if (ModConfig.isTreeEnabled && tool.method_31573(class_3489.field_42612) && ChainBreakerLogic.isLog(state)) return 2;
        if (ModConfig.isOreEnabled && tool.method_31573(class_3489.field_42614) && ChainBreakerLogic.isOre(state)) return 2;
        if (ModConfig.isShovelEnabled && tool.method_31573(class_3489.field_42615) && ChainBreakerLogic.isShovelMineable(state)) return 2;
        return 0;
    }

    /**
     * Must stay in step with the same check in BlockBreakMixin, or this guard and the actual chain
     * would disagree about which tool triggers a custom entry.
     */
    private boolean customToolMatchesEntry(class_1799 stack, ModConfig.CustomEntry entry) {
        if ("PICKAXE".equals(entry.toolType)) return stack.method_31573(class_3489.field_42614);
        if ("SHOVEL".equals(entry.toolType)) return stack.method_31573(class_3489.field_42615);
        if ("AXE".equals(entry.toolType)) return stack.method_31573(class_3489.field_42612);
        return false;
    }
}
