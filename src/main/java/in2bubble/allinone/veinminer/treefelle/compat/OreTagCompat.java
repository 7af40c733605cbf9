/*
 * Builds a block tag key in the minecraft namespace from a bare path, so the name "logs" gives the
 * tag minecraft:logs.
 */
package in2bubble.allinone.veinminer.treefelle.compat;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.block.Block;

public final class OreTagCompat {

    private OreTagCompat() {
    }

    public static TagKey<Block> create(String name) {
        return TagKey.create(Registries.BLOCK, ResourceLocation.fromNamespaceAndPath("minecraft", name));
    }
}
