/*
 * Works out block-break experience through Forge hooks, then pays it out. A caller takes the
 * amount from captureExperience and passes it to finishAfterBreak. That method first calls
 * m_222967_ on the state, then either hands the experience straight to the player or spawns orbs
 * at the block.
 */
package in2bubble.allinone.veinminer.treefelle.logic;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.ExperienceOrb;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.Enchantments;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.ForgeHooks;

public final class ForgeExperienceCompat {
    private ForgeExperienceCompat() {}

    public static int captureExperience(Level world, BlockPos pos, BlockState state, ItemStack tool, Player player) {
        // The result is 0 for a world that is not a ServerLevel, or when ForgeHooks reports the
        // player's tool is not correct for drops.
        if (!(world instanceof ServerLevel level) || !ForgeHooks.isCorrectToolForDrops(state, player)) {
            return 0;
        }

        int fortune = tool.getEnchantmentLevel(Enchantments.f_44987_);
        int silkTouch = tool.getEnchantmentLevel(Enchantments.f_44985_);
        // Each enchantment level is 0 when the tool lacks that enchantment.
        return state.getExpDrop(level, level.f_46441_, pos, fortune, silkTouch);
    }

    public static void finishAfterBreak(ServerLevel level, BlockPos pos, BlockState state, ItemStack tool,
            Player player, int experience, boolean focusedDrops) {
        state.m_222967_(level, pos, tool, true);
        // m_222967_ above has already run, so only the payout is skipped here: for a zero or
        // negative amount, a failed GameRules.f_46136_ check, or while block snapshots are being
        // restored.
        if (experience <= 0
                || !level.m_46469_().m_46207_(GameRules.f_46136_)
                || level.restoringBlockSnapshots) {
            return;
        }

        // Focused drops go straight to the player instead of spawning orbs.
        if (focusedDrops) {
            player.m_6756_(experience);
        } else {
            ExperienceOrb.m_147082_(level, Vec3.m_82512_(pos), experience);
        }
    }
}
