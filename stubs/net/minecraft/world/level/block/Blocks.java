// Stand-in for Minecraft's Blocks: the blocks that the mod, its example and its tests use.
package net.minecraft.world.level.block;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.item.Item;

/**
 * Registers only a few blocks, each with a plain Item of the same name. Drops are set by hand
 * where the game uses loot tables: coal, raw iron and diamond from ores, nothing from air, fire or
 * leaves.
 */
public final class Blocks {
    public static final Block AIR = register("air", new Block(SoundType.STONE).noCollission().dropping(null));
    public static final Block STONE = register("stone", new Block(SoundType.STONE, BlockTags.MINEABLE_WITH_PICKAXE));
    public static final Block GLOWSTONE = register("glowstone", new Block(SoundType.STONE, BlockTags.MINEABLE_WITH_PICKAXE));
    public static final Block DIRT = register("dirt", new Block(SoundType.GRAVEL, BlockTags.DIRT, BlockTags.MINEABLE_WITH_SHOVEL));
    public static final Block SAND = register("sand", new Block(SoundType.SAND, BlockTags.SAND, BlockTags.MINEABLE_WITH_SHOVEL));
    public static final Block GRAVEL = register("gravel", new Block(SoundType.GRAVEL, BlockTags.MINEABLE_WITH_SHOVEL));
    public static final Block OAK_LOG = register("oak_log", new Block(SoundType.WOOD, BlockTags.LOGS, BlockTags.MINEABLE_WITH_AXE));
    public static final Block BIRCH_LOG = register("birch_log", new Block(SoundType.WOOD, BlockTags.LOGS, BlockTags.MINEABLE_WITH_AXE));
    public static final Block OAK_LEAVES = register("oak_leaves", new LeavesBlock());
    public static final Block COAL_ORE = register("coal_ore", new Block(SoundType.STONE, BlockTags.COAL_ORES, BlockTags.MINEABLE_WITH_PICKAXE)
            .experience(1).dropping(item("coal")));
    public static final Block IRON_ORE = register("iron_ore", new Block(SoundType.STONE, BlockTags.IRON_ORES, BlockTags.MINEABLE_WITH_PICKAXE)
            .dropping(item("raw_iron")));
    public static final Block DEEPSLATE_IRON_ORE = register("deepslate_iron_ore", new Block(SoundType.STONE, BlockTags.IRON_ORES, BlockTags.MINEABLE_WITH_PICKAXE)
            .dropping(BuiltInRegistries.ITEM.get(ResourceLocation.withDefaultNamespace("raw_iron"))));
    public static final Block DIAMOND_ORE = register("diamond_ore", new Block(SoundType.STONE, BlockTags.DIAMOND_ORES, BlockTags.MINEABLE_WITH_PICKAXE)
            .experience(5).dropping(item("diamond")));
    public static final Block FIRE = register("fire", new Block(SoundType.WOOD).noCollission().dropping(null));
    public static final Block SOUL_FIRE = register("soul_fire", new Block(SoundType.WOOD).noCollission().dropping(null));
    public static final Block CAMPFIRE = register("campfire", new Block(SoundType.WOOD, BlockTags.MINEABLE_WITH_AXE));
    public static final Block SOUL_CAMPFIRE = register("soul_campfire", new Block(SoundType.WOOD, BlockTags.MINEABLE_WITH_AXE));
    public static final Block MAGMA_BLOCK = register("magma_block", new Block(SoundType.STONE, BlockTags.MINEABLE_WITH_PICKAXE));
    public static final Block CACTUS = register("cactus", new Block(SoundType.WOOD));
    public static final Block SWEET_BERRY_BUSH = register("sweet_berry_bush", new Block(SoundType.GRASS).noCollission());
    public static final Block WITHER_ROSE = register("wither_rose", new Block(SoundType.GRASS).noCollission());
    public static final Block POWDER_SNOW = register("powder_snow", new Block(SoundType.SAND).noCollission());

    private Blocks() {
    }

    private static Block register(String name, Block block) {
        ResourceLocation id = ResourceLocation.withDefaultNamespace(name);
        // Every block here gets its own registered item, air and fire included, while in the game
        // those give the air item.
        block.setItem(Registry.register(BuiltInRegistries.ITEM, id, new Item()));
        return Registry.register(BuiltInRegistries.BLOCK, id, block);
    }

    private static Item item(String name) {
        return Registry.register(BuiltInRegistries.ITEM, ResourceLocation.withDefaultNamespace(name), new Item());
    }
}
