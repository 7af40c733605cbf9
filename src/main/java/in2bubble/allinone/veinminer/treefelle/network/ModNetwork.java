/*
 * Defines one versioned channel carrying the mod's config traffic. From client to server it
 * carries a settings sync and a config request; from server to client it carries the server's
 * config. The server applies a sync only from a player who passes canPlayerConfigure, then clamps,
 * saves and broadcasts the result to everyone. A rejected sender instead gets the current server
 * config back. initialize must run before sendToPlayer or sendToServer, because the channel field
 * stays null until then.
 */
package in2bubble.allinone.veinminer.treefelle.network;

import in2bubble.allinone.veinminer.treefelle.AllInOneVeinMinerTreeFelle;
import in2bubble.allinone.veinminer.treefelle.client.AllInOneVeinMinerTreeFelleClient;
import in2bubble.allinone.veinminer.treefelle.config.ModConfig;

import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.network.CustomPayloadEvent;
import net.minecraftforge.network.Channel;
import net.minecraftforge.network.ChannelBuilder;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.network.payload.PayloadConnection;

public final class ModNetwork {
    private static Channel<CustomPacketPayload> channel;

    private ModNetwork() {
    }

    /**
     * Synchronized and guarded by the null check, so repeated or concurrent calls build the
     * channel only once.
     */
    public static synchronized void initialize() {
        if (channel != null) {
            return;
        }

        PayloadConnection<CustomPacketPayload> connection = ChannelBuilder.named(AllInOneVeinMinerTreeFelle.id("network"))
                .networkProtocolVersion(1)
                .payloadChannel();
        // Each flow call applies to the addMain registrations after it, so the first two payloads
        // are serverbound and the last is clientbound.
        channel = connection.protocol(null)
                .flow(PacketFlow.SERVERBOUND)
                .addMain(SyncCustomBlocksPayload.TYPE, SyncCustomBlocksPayload.STREAM_CODEC, ModNetwork::handleSettingsSync)
                .addMain(RequestServerConfigPayload.TYPE, RequestServerConfigPayload.STREAM_CODEC, ModNetwork::handleConfigRequest)
                .flow(PacketFlow.CLIENTBOUND)
                .addMain(ServerConfigPayload.TYPE, ServerConfigPayload.STREAM_CODEC, ModNetwork::handleServerConfig)
                .build();
    }

    private static void handleSettingsSync(SyncCustomBlocksPayload payload, CustomPayloadEvent.Context context) {
        ServerPlayer player = context.getSender();
        // Packets without a sending player or outside a running server are dropped silently.
        if (player == null || player.level().getServer() == null) {
            return;
        }

        MinecraftServer server = player.level().getServer();
        if (!AllInOneVeinMinerTreeFelle.canPlayerConfigure(server, player)) {
            // Sending the unchanged server config back lets the rejected client see the server's
            // real settings again.
            AllInOneVeinMinerTreeFelle.sendServerConfig(server, player);
            AllInOneVeinMinerTreeFelle.LOGGER.warn(
                    "Rejected config sync from non-OP player: {}",
                    player.getName().getString()
            );
            return;
        }

        // The order matters: counts are clamped against the player's level before saving and
        // broadcasting, so neither the file nor other clients see unclamped values.
        ModConfig.deserializeAllSettings(payload.data(), true);
        ModConfig.clampCustomEntryCounts(player.level());
        ModConfig.save();
        AllInOneVeinMinerTreeFelle.broadcastServerConfig(server);
        AllInOneVeinMinerTreeFelle.LOGGER.info("Config synced from player: {}", player.getName().getString());
    }

    /**
     * Any connected player may request the config; no permission check is made here.
     */
    private static void handleConfigRequest(RequestServerConfigPayload payload, CustomPayloadEvent.Context context) {
        ServerPlayer player = context.getSender();
        if (player != null) {
            MinecraftServer server = player.level().getServer();
            AllInOneVeinMinerTreeFelle.sendServerConfig(server, player);
        }
    }

    /**
     * Runs for clientbound config packets and only forwards them to the client-side handler.
     */
    private static void handleServerConfig(ServerConfigPayload payload, CustomPayloadEvent.Context context) {
        AllInOneVeinMinerTreeFelleClient.handleServerConfig(payload);
    }

    public static void sendToPlayer(ServerPlayer player, CustomPacketPayload payload) {
        channel.send(payload, PacketDistributor.PLAYER.with(player));
    }

    public static void sendToServer(CustomPacketPayload payload) {
        channel.send(payload, PacketDistributor.SERVER.noArg());
    }
}
