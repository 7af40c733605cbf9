/*
 * Answers two permission questions about a player from their game profile: whether they own the
 * integrated single-player server, and whether the server's player list marks them as an operator.
 */
package in2bubble.allinone.veinminer.treefelle.compat;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

public final class PlayerIdentityCompat {

    private PlayerIdentityCompat() {
    }

    public static boolean isSingleplayerOwner(MinecraftServer server, ServerPlayer player) {
        return server.isSingleplayerOwner(player.getGameProfile());
    }

    public static boolean isOperator(MinecraftServer server, ServerPlayer player) {
        return server.getPlayerList().isOp(player.getGameProfile());
    }
}
