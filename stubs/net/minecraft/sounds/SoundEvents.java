// Stand-in for Minecraft's SoundEvents: the sounds that the mod and the stand-in blocks play.
package net.minecraft.sounds;

import net.minecraft.resources.ResourceLocation;

/**
 * Only these twelve of Minecraft's sounds are defined here.
 */
public final class SoundEvents {
    public static final SoundEvent ITEM_BREAK = register("entity.item.break");
    public static final SoundEvent WOOD_BREAK = register("block.wood.break");
    public static final SoundEvent CHERRY_WOOD_HIT = register("block.cherry_wood.hit");
    public static final SoundEvent STONE_BREAK = register("block.stone.break");
    public static final SoundEvent STONE_STEP = register("block.stone.step");
    public static final SoundEvent AMETHYST_BLOCK_CHIME = register("block.amethyst_block.chime");
    public static final SoundEvent SAND_BREAK = register("block.sand.break");
    public static final SoundEvent BRUSH_SAND = register("item.brush.brushing.sand");
    public static final SoundEvent GRASS_BREAK = register("block.grass.break");
    public static final SoundEvent GRASS_STEP = register("block.grass.step");
    public static final SoundEvent GRAVEL_BREAK = register("block.gravel.break");
    public static final SoundEvent BRUSH_GRAVEL = register("item.brush.brushing.gravel");

    private SoundEvents() {
    }

    private static SoundEvent register(String name) {
        return SoundEvent.createVariableRangeEvent(ResourceLocation.withDefaultNamespace(name));
    }
}
