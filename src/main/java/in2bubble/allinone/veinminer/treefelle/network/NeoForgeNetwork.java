/*
 * Registers the mod's three custom payloads and handles the settings exchange in both directions.
 * A client can ask for the current config or push a serialized settings string. The server applies
 * a push only from a player allowed to configure, saves it and rebroadcasts the result to every
 * online player. Each reply carries whether the server controls the settings, whether the
 * recipient may edit them, and the full serialized settings, which the client hands to
 * acceptServerConfig.
 */
package in2bubble.allinone.veinminer.treefelle.network;

import in2bubble.allinone.veinminer.treefelle.AllInOneVeinMinerTreeFelle;
import in2bubble.allinone.veinminer.treefelle.client.AllInOneVeinMinerTreeFelleClient;
import in2bubble.allinone.veinminer.treefelle.config.ModConfig;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

public final class NeoForgeNetwork {
    private NeoForgeNetwork() {
    }

    public static void register(RegisterPayloadHandlersEvent event) {
        // Both sides must agree on the protocol version "1"; two client-to-server payloads and one
        // server-to-client payload are bound here to their codecs and handlers.
        PayloadRegistrar registrar = event.registrar("1");
        registrar.playToServer(SyncSettingsMessage.TYPE, SyncSettingsMessage.STREAM_CODEC, NeoForgeNetwork::handleSettings);
        registrar.playToServer(RequestServerConfigMessage.TYPE, RequestServerConfigMessage.STREAM_CODEC, NeoForgeNetwork::handleRequest);
        registrar.playToClient(ServerConfigMessage.TYPE, ServerConfigMessage.STREAM_CODEC, NeoForgeNetwork::handleServerConfig);
    }

    private static void handleSettings(SyncSettingsMessage message, IPayloadContext context) {
        // The work is queued through enqueueWork before it touches players, config or the save
        // file.
        context.enqueueWork(() -> {
            Player contextPlayer = context.player();
            if (!(contextPlayer instanceof ServerPlayer player)) {
                return;
            }
            MinecraftServer server = player.getServer();
            // A refused player gets the unchanged server config sent back, so their client reverts
            // to what the server actually holds.
            if (!AllInOneVeinMinerTreeFelle.canPlayerConfigure(server, player)) {
                sendServerConfig(server, player);
                AllInOneVeinMinerTreeFelle.LOGGER.warn("Rejected config sync from non-OP player: {}", player.getName().getString());
                return;
            }

            ModConfig.deserializeAllSettings(message.data(), true);
            // Runs after deserializing and before saving, so the saved file and the broadcast both
            // reflect whatever this call adjusts.
            ModConfig.clampCustomEntryCounts(player.level());
            ModConfig.save();
            // Every online player, the sender included, receives the new settings together with
            // their own permission flag.
            broadcastServerConfig(server);
        });
    }

    private static void handleRequest(RequestServerConfigMessage message, IPayloadContext context) {
        context.enqueueWork(() -> {
            Player contextPlayer = context.player();
            if (contextPlayer instanceof ServerPlayer player) {
                sendServerConfig(player.getServer(), player);
            }
        });
    }

    private static void handleServerConfig(ServerConfigMessage message, IPayloadContext context) {
        context.enqueueWork(() -> AllInOneVeinMinerTreeFelleClient.acceptServerConfig(message));
    }

    public static void sendSettingsToServer(String data) {
        PacketDistributor.sendToServer(new SyncSettingsMessage(data));
    }

    public static void requestServerConfig() {
        PacketDistributor.sendToServer(new RequestServerConfigMessage());
    }

    public static void sendServerConfig(MinecraftServer server, ServerPlayer player) {
        if (server == null || player == null) {
            return;
        }
        // For example, the owner of a singleplayer or LAN world gets false here, while any other
        // player, or anyone on a dedicated server, gets true.
        boolean serverControlled = server.isDedicatedServer() || !server.isSingleplayerOwner(player.getGameProfile());
        PacketDistributor.sendToPlayer(player, new ServerConfigMessage(
                serverControlled,
                AllInOneVeinMinerTreeFelle.canPlayerConfigure(server, player),
                ModConfig.serializeAllSettings()
        ));
    }

    public static void broadcastServerConfig(MinecraftServer server) {
        if (server == null) {
            return;
        }
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            sendServerConfig(server, player);
        }
    }
}
