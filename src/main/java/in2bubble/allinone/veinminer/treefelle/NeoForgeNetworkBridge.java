/*
 * Lets gameplay code send the server config to one player, using the server that owns the player's
 * level.
 */
package in2bubble.allinone.veinminer.treefelle;

import in2bubble.allinone.veinminer.treefelle.network.NeoForgeNetwork;

import net.minecraft.server.level.ServerPlayer;

public final class NeoForgeNetworkBridge {
    private NeoForgeNetworkBridge() {
    }

    public static void sendServerConfig(ServerPlayer player) {
        NeoForgeNetwork.sendServerConfig(player.level().getServer(), player);
    }
}
