/*
 * Splits block-break experience into two calls around block removal. captureExperience runs while
 * the block and its block entity still exist and returns the amount. finishAfterBreak runs after
 * removal, fires the block's after-break effects and pays out the captured amount, either straight
 * to the player or as orbs.
 */
package in2bubble.allinone.veinminer.treefelle.logic;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.ExperienceOrb;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

public final class NeoForgeExperienceCompat {
    private NeoForgeExperienceCompat() {
    }

    /**
     * Returns 0 off the server or when the player cannot harvest the block. Otherwise it takes the
     * state's base experience and then lets the tool's enchantments adjust it.
     */
    public static int captureExperience(Level world, BlockPos pos, BlockState state, ItemStack tool, Player player) {
        if (!(world instanceof ServerLevel serverLevel) || !state.canHarvestBlock(serverLevel, pos, player)) {
            return 0;
        }

        BlockEntity blockEntity = serverLevel.getBlockEntity(pos);
        int vanillaBaseExperience = state.getExpDrop(serverLevel, pos, blockEntity, player, tool);
        return EnchantmentHelper.processBlockExperience(serverLevel, tool, vanillaBaseExperience);
    }

    public static void finishAfterBreak(ServerLevel level, BlockPos pos, BlockState state, ItemStack tool,
                                        Player player, int experience, boolean focusedDrops) {
        // Passing false stops the block from dropping its own experience here, so only the
        // captured amount is paid.
        state.spawnAfterBreak(level, pos, tool, false);
        // Nothing is paid for zero or negative experience, or when the doBlockDrops game rule is
        // off.
        if (experience <= 0 || !ExperienceGameRulesCompat.blockDropsEnabled(level)) {
            return;
        }
        // Focused drops credit the experience directly to the player rather than placing an orb at
        // the block centre.
        if (focusedDrops) {
            player.giveExperiencePoints(experience);
        } else {
            ExperienceOrb.award(level, Vec3.atCenterOf(pos), experience);
        }
    }
}
