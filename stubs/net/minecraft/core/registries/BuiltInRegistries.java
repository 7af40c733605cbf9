// Stand-in for Minecraft's BuiltInRegistries: the block and item registries.
package net.minecraft.core.registries;

import net.minecraft.core.Registry;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;

public final class BuiltInRegistries {
    public static final Registry<Block> BLOCK = new Registry<>();
    public static final Registry<Item> ITEM = new Registry<>();

    static {
        // The game bootstraps its blocks before anything reads the registry.
        try {
            Class.forName("net.minecraft.world.level.block.Blocks");
        } catch (ClassNotFoundException exception) {
            throw new ExceptionInInitializerError(exception);
        }
    }

    private BuiltInRegistries() {
    }
}
