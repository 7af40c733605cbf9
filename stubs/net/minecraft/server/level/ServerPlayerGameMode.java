// Stand-in for Minecraft's ServerPlayerGameMode: a player breaking and placing blocks, with NeoForge's events.
package net.minecraft.server.level;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.level.BlockEvent;

public class ServerPlayerGameMode {
    private final ServerPlayer player;

    public ServerPlayerGameMode(ServerPlayer player) {
        this.player = player;
    }

    /** Posts BreakEvent; unless a listener cancels it, removes the block, drops its loot and wears the tool. */
    public boolean destroyBlock(BlockPos pos) {
        ServerLevel level = player.level();
        BlockState state = level.getBlockState(pos);
        if (state.isAir() || NeoForge.EVENT_BUS.post(new BlockEvent.BreakEvent(level, pos, state, player)).isCanceled()) {
            return false;
        }
        ItemStack tool = player.getMainHandItem();
        level.removeBlock(pos, false);
        state.getBlock().playerDestroy(level, player, pos, state, tool);
        tool.hurtAndBreak(1, player, EquipmentSlot.MAINHAND);
        return true;
    }

    /** Sets the block and posts EntityPlaceEvent; a cancelled placement is undone. */
    public boolean placeBlock(BlockPos pos, BlockState state) {
        ServerLevel level = player.level();
        BlockState previous = level.getBlockState(pos);
        level.setBlockAndUpdate(pos, state);
        if (NeoForge.EVENT_BUS.post(new BlockEvent.EntityPlaceEvent(level, pos, state, player)).isCanceled()) {
            level.setBlockAndUpdate(pos, previous);
            return false;
        }
        return true;
    }
}
