// Stand-in for Minecraft's HolderLookup; its Provider is handed to saved data.
package net.minecraft.core;

public interface HolderLookup {
    interface Provider {
    }
}
