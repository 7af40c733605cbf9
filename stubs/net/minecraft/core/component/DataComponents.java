// Stand-in for Minecraft's DataComponents.
package net.minecraft.core.component;

import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.component.Unbreakable;

public final class DataComponents {
    public static final DataComponentType<Unbreakable> UNBREAKABLE = new DataComponentType<>("unbreakable");
    public static final DataComponentType<CustomData> CUSTOM_DATA = new DataComponentType<>("custom_data");

    private DataComponents() {
    }
}
