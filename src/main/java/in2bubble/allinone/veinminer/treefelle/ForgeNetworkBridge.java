/*
 * Sends the server config to one player, taking the server from that player's level.
 */
package in2bubble.allinone.veinminer.treefelle;

import in2bubble.allinone.veinminer.treefelle.network.ForgeNetwork;

import net.minecraft.server.level.ServerPlayer;

public final class ForgeNetworkBridge {
    private ForgeNetworkBridge() {
    }

    public static void sendServerConfig(ServerPlayer player) {
        ForgeNetwork.sendServerConfig(player.level().getServer(), player);
    }
}
