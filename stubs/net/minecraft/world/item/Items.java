// Stand-in for Minecraft's Items: the tools the tests and the example use, and the screens' icons.
package net.minecraft.world.item;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.ItemTags;
import net.minecraft.world.level.block.Blocks;

/**
 * Only these few of Minecraft's items are defined here.
 */
public final class Items {
    public static final Item AIR = Blocks.AIR.asItem();
    public static final Item OAK_LEAVES = Blocks.OAK_LEAVES.asItem();
    public static final Item DIAMOND_ORE = Blocks.DIAMOND_ORE.asItem();
    public static final Item IRON_AXE = register("iron_axe", new Item(250, BlockTags.MINEABLE_WITH_AXE, ItemTags.AXES));
    public static final Item IRON_PICKAXE = register("iron_pickaxe", new Item(250, BlockTags.MINEABLE_WITH_PICKAXE, ItemTags.PICKAXES));
    public static final Item DIAMOND_PICKAXE = register("diamond_pickaxe", new Item(1561, BlockTags.MINEABLE_WITH_PICKAXE, ItemTags.PICKAXES));
    public static final Item IRON_SHOVEL = register("iron_shovel", new Item(250, BlockTags.MINEABLE_WITH_SHOVEL, ItemTags.SHOVELS));
    public static final Item CHERRY_LEAVES = register("cherry_leaves", new Item());
    public static final Item HOPPER = register("hopper", new Item());
    public static final Item NOTE_BLOCK = register("note_block", new Item());
    public static final Item LEVER = register("lever", new Item());
    public static final Item BELL = register("bell", new Item());
    public static final Item SHIELD = register("shield", new Item(336, null));
    public static final Item WRITABLE_BOOK = register("writable_book", new Item());
    public static final Item COMPARATOR = register("comparator", new Item());
    public static final Item ANVIL = register("anvil", new Item());
    public static final Item CHEST = register("chest", new Item());
    public static final Item SPYGLASS = register("spyglass", new Item());

    private Items() {
    }

    private static Item register(String name, Item item) {
        return Registry.register(BuiltInRegistries.ITEM, ResourceLocation.withDefaultNamespace(name), item);
    }
}
