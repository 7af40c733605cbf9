// Stand-in for Minecraft's LeavesBlock.
package net.minecraft.world.level.block;

import net.minecraft.tags.BlockTags;

/**
 * Drops nothing, where the game's leaves can drop saplings and sticks.
 */
public class LeavesBlock extends Block {
    public LeavesBlock() {
        super(SoundType.GRASS, BlockTags.LEAVES);
        dropping(null);
    }
}
