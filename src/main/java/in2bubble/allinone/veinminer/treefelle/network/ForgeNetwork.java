/*
 * Defines the mod's Forge channel and its three messages: a settings sync from client to server, a
 * config request from client to server, and a config snapshot from server to client. Message ids
 * come from a counter in registration order, so both sides must run register in the same order to
 * agree on them. Settings from a player allowed to configure are applied, clamped, saved and
 * rebroadcast to every player. Anyone else just gets the current server config back.
 */
package in2bubble.allinone.veinminer.treefelle.network;

import in2bubble.allinone.veinminer.treefelle.AllInOneVeinMinerTreeFelle;
import in2bubble.allinone.veinminer.treefelle.client.AllInOneVeinMinerTreeFelleClient;
import in2bubble.allinone.veinminer.treefelle.compat.PlayerIdentityCompat;
import in2bubble.allinone.veinminer.treefelle.config.ModConfig;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.network.CustomPayloadEvent;
import net.minecraftforge.network.Channel;
import net.minecraftforge.network.ChannelBuilder;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.network.SimpleChannel;

public final class ForgeNetwork {
    /**
     * Both sides accept only this exact protocol number, so a client and server with different
     * values do not connect on this channel.
     */
    private static final int PROTOCOL = 1;
    private static final SimpleChannel CHANNEL = ChannelBuilder
            .named(ResourceLocation.fromNamespaceAndPath("all_in_one_veinminer", "main"))
            .networkProtocolVersion(PROTOCOL)
            .clientAcceptedVersions(Channel.VersionTest.exact(PROTOCOL))
            .serverAcceptedVersions(Channel.VersionTest.exact(PROTOCOL))
            .simpleChannel();
    /**
     * Incremented once per registration, giving ids 0 for the settings sync, 1 for the request and
     * 2 for the server config; reordering the blocks below changes them.
     */
    private static int packetId;

    private ForgeNetwork() {
    }

    public static void register() {
        CHANNEL.messageBuilder(SyncSettingsMessage.class, packetId++, NetworkDirection.PLAY_TO_SERVER)
                .encoder(SyncSettingsMessage::encode)
                .decoder(SyncSettingsMessage::decode)
                .consumerMainThread(ForgeNetwork::handleSettings)
                .add();

        CHANNEL.messageBuilder(RequestServerConfigMessage.class, packetId++, NetworkDirection.PLAY_TO_SERVER)
                .encoder(RequestServerConfigMessage::encode)
                .decoder(RequestServerConfigMessage::decode)
                .consumerMainThread(ForgeNetwork::handleRequest)
                .add();

        CHANNEL.messageBuilder(ServerConfigMessage.class, packetId++, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(ServerConfigMessage::encode)
                .decoder(ServerConfigMessage::decode)
                .consumerMainThread(ForgeNetwork::handleServerConfig)
                .add();
    }

    private static void handleSettings(SyncSettingsMessage message, CustomPayloadEvent.Context context) {
        ServerPlayer player = context.getSender();
        // With no sender player nothing is applied, but the packet is still marked handled.
        if (player != null) {
            MinecraftServer server = player.level().getServer();
            if (!AllInOneVeinMinerTreeFelle.canPlayerConfigure(server, player)) {
                // A rejected player is sent the current server config instead of having theirs
                // applied.
                sendServerConfig(server, player);
                AllInOneVeinMinerTreeFelle.LOGGER.warn("Rejected config sync from non-OP player: {}",
                        player.getName().getString());
            } else {
                // Order matters: the data is deserialized, clamped against the sender's level,
                // saved, and only then broadcast, so every client receives the clamped values.
                ModConfig.deserializeAllSettings(message.data(), true);
                ModConfig.clampCustomEntryCounts(player.level());
                ModConfig.save();
                broadcastServerConfig(server);
            }
        }
        context.setPacketHandled(true);
    }

    private static void handleRequest(RequestServerConfigMessage message, CustomPayloadEvent.Context context) {
        ServerPlayer player = context.getSender();
        if (player != null) {
            sendServerConfig(player.level().getServer(), player);
        }
        context.setPacketHandled(true);
    }

    private static void handleServerConfig(ServerConfigMessage message, CustomPayloadEvent.Context context) {
        // Runs on the client, which hands the snapshot to the client-side code.
        AllInOneVeinMinerTreeFelleClient.acceptServerConfig(message);
        context.setPacketHandled(true);
    }

    public static void sendSettingsToServer(String data) {
        CHANNEL.send(new SyncSettingsMessage(data), PacketDistributor.SERVER.noArg());
    }

    public static void requestServerConfig() {
        CHANNEL.send(new RequestServerConfigMessage(), PacketDistributor.SERVER.noArg());
    }

    public static void sendServerConfig(MinecraftServer server, ServerPlayer player) {
        if (server == null || player == null) {
            return;
        }
        // False only for the owner of an integrated server; on dedicated servers, and for every
        // other player, the config is marked server-controlled.
        boolean serverControlled = server.isDedicatedServer() || !PlayerIdentityCompat.isSingleplayerOwner(server, player);
        CHANNEL.send(new ServerConfigMessage(
                serverControlled,
                AllInOneVeinMinerTreeFelle.canPlayerConfigure(server, player),
                ModConfig.serializeAllSettings()
        ), PacketDistributor.PLAYER.with(player));
    }

    public static void broadcastServerConfig(MinecraftServer server) {
        if (server == null) {
            return;
        }
        // Each online player gets a separate message, because the serverControlled and
        // canPlayerConfigure flags are computed per player.
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            sendServerConfig(server, player);
        }
    }
}
