// Stand-in for Minecraft's Block: a block kind with its tags, sound, collision, item, drop and experience.
package net.minecraft.world.level.block;

import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.ExperienceOrb;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/**
 * Drops come from one item field, where the game uses loot tables. getDrops gives one stack of
 * that item, or none when it is null or when the block requires the correct tool and the given
 * tool is not it.
 */
public class Block {
    private final Set<TagKey<Block>> tags;
    private final SoundType soundType;
    private final BlockState defaultState = new BlockState(this);
    private boolean hasCollision = true;
    private int experience;
    private Item item;
    private Item drop;
    private boolean dropSet;

    @SafeVarargs
    public Block(SoundType soundType, TagKey<Block>... tags) {
        this.soundType = soundType;
        this.tags = Set.of(tags);
    }

    public Block noCollission() {
        this.hasCollision = false;
        return this;
    }

    public Block experience(int experience) {
        this.experience = experience;
        return this;
    }

    /** The item this block drops; null drops nothing. Unset, a block drops its own item. */
    public Block dropping(Item drop) {
        this.drop = drop;
        this.dropSet = true;
        return this;
    }

    public void setItem(Item item) {
        this.item = item;
        if (!dropSet) {
            this.drop = item;
        }
    }

    public boolean isIn(TagKey<Block> tag) {
        return tags.contains(tag);
    }

    public BlockState defaultBlockState() {
        return defaultState;
    }

    public Item asItem() {
        return item;
    }

    public SoundType getSoundType() {
        return soundType;
    }

    public boolean hasCollision() {
        return hasCollision;
    }

    public int getExperience() {
        return experience;
    }

    public static List<ItemStack> getDrops(BlockState state, ServerLevel level, BlockPos pos, BlockEntity blockEntity,
                                           Entity entity, ItemStack tool) {
        Item dropped = state.getBlock().drop;
        boolean harvestable = !state.requiresCorrectToolForDrops() || tool.isCorrectToolForDrops(state);
        return dropped == null || !harvestable ? List.of() : List.of(new ItemStack(dropped));
    }

    public static void popResource(Level level, BlockPos pos, ItemStack stack) {
        if (!level.isClientSide() && !stack.isEmpty() && level.getGameRules().getBoolean(GameRules.RULE_DOBLOCKDROPS)) {
            level.addFreshEntity(new ItemEntity(level, pos.getX() + 0.5D, pos.getY() + 0.5D, pos.getZ() + 0.5D, stack));
        }
    }

    /** What the game does after a player breaks this block: drops and experience. */
    public void playerDestroy(Level level, Player player, BlockPos pos, BlockState state, ItemStack tool) {
        // Unlike the game, awards the player no stat and no food exhaustion.
        if (level instanceof ServerLevel serverLevel) {
            getDrops(state, serverLevel, pos, null, player, tool).forEach(stack -> popResource(level, pos, stack));
            if (state.canHarvestBlock(level, pos, player)) {
                int xp = state.getExpDrop(level, pos, null, player, tool);
                if (xp > 0) {
                    ExperienceOrb.award(serverLevel, Vec3.atCenterOf(pos), xp);
                }
            }
        }
    }
}
