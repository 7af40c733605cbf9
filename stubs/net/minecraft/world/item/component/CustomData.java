// Stand-in for Minecraft's CustomData item component: a tag of the stack's own.
package net.minecraft.world.item.component;

import net.minecraft.nbt.CompoundTag;

public record CustomData(CompoundTag tag) {
    public CompoundTag copyTag() {
        return tag;
    }
}
