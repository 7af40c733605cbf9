/*
 * Hooks that a version-specific class can implement; a null return means no answer, so
 * VersionCompat uses its own checks.
 */
package in2bubble.allinone.veinminer.treefelle.compat;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

public interface VersionOverride {

    Boolean isUnbreakableTool(ItemStack tool);

    default Boolean canPlayerConfigure(MinecraftServer server, ServerPlayer player) {
        return null;
    }
}
