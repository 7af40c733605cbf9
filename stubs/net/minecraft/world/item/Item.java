// Stand-in for Minecraft's Item: its durability, its tool tags and the blocks it mines.
package net.minecraft.world.item;

import java.util.Set;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

public class Item {
    private final int maxDamage;
    private final TagKey<Block> mineable;
    private final Set<TagKey<Item>> tags;

    public Item() {
        this(0, null);
    }

    @SafeVarargs
    public Item(int maxDamage, TagKey<Block> mineable, TagKey<Item>... tags) {
        this.maxDamage = maxDamage;
        this.mineable = mineable;
        this.tags = Set.of(tags);
    }

    public int getMaxDamage() {
        return maxDamage;
    }

    public boolean isIn(TagKey<Item> tag) {
        return tags.contains(tag);
    }

    /**
     * Checks only the mineable tag; Minecraft also rejects blocks needing a better tier.
     */
    public boolean isCorrectToolForDrops(BlockState state) {
        return mineable != null && state.is(mineable);
    }

    @Override
    public String toString() {
        return String.valueOf(BuiltInRegistries.ITEM.getKey(this));
    }
}
