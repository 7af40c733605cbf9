/*
 * Supplies only the permission answer: it allows server operators, as reported by
 * PlayerIdentityCompat, and denies when the server or player is null.
 */
package in2bubble.allinone.veinminer.treefelle.compat;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

public final class VersionCompatOverride implements VersionOverride {

    @Override
    public Boolean isUnbreakableTool(ItemStack tool) {
        // Returning null defers to VersionCompat's component and tag checks.
        return null;
    }

    @Override
    public Boolean canPlayerConfigure(MinecraftServer server, ServerPlayer player) {
        if (server != null && player != null) {
            return PlayerIdentityCompat.isOperator(server, player);
        }
        return false;
    }
}
