// Stand-in for NeoForge's PacketDistributor: encodes a payload with its registered codec and decodes it on the
// other side. The server's handler runs for the sending player; a client's handler runs when the player is the
// one this client plays as. Each player keeps what was sent to it; other players' clients are not simulated.
package net.neoforged.neoforge.network;

import java.util.concurrent.CompletableFuture;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

/**
 * Delivers within one process: each payload goes through its codec into a buffer and straight back
 * out, and the handler runs at once instead of on the far side of a network connection.
 */
public final class PacketDistributor {
    private PacketDistributor() {
    }

    public static void sendToServer(CustomPacketPayload payload, CustomPacketPayload... payloads) {
        ClientPacketListener connection = Minecraft.getInstance().getConnection();
        if (connection == null) {
            throw new IllegalStateException("Cannot send payloads to the server while not connected");
        }
        deliver(payload, connection.serverPlayer(), true);
        for (CustomPacketPayload extra : payloads) {
            deliver(extra, connection.serverPlayer(), true);
        }
    }

    public static void sendToPlayer(ServerPlayer player, CustomPacketPayload payload, CustomPacketPayload... payloads) {
        deliver(payload, player, false);
        for (CustomPacketPayload extra : payloads) {
            deliver(extra, player, false);
        }
    }

    @SuppressWarnings("unchecked")
    private static <T extends CustomPacketPayload> void deliver(CustomPacketPayload payload, ServerPlayer player, boolean toServer) {
        PayloadRegistrar.Registration<T> registration = (PayloadRegistrar.Registration<T>) PayloadRegistrar.registration(payload.type());
        if (registration == null || registration.toServer() != toServer) {
            throw new IllegalStateException("Payload " + payload.type().id() + " is not registered to go to the " + (toServer ? "server" : "client"));
        }
        FriendlyByteBuf buffer = new FriendlyByteBuf();
        registration.codec().encode(buffer, (T) payload);
        T received = registration.codec().decode(buffer);
        if (!toServer) {
            player.receivedPayloads.add(received);
            ClientPacketListener connection = Minecraft.getInstance().getConnection();
            if (connection == null || connection.serverPlayer() != player) {
                return;
            }
        }
        registration.handler().handle(received, new IPayloadContext() {
            @Override
            public Player player() {
                return player;
            }

            @Override
            public CompletableFuture<Void> enqueueWork(Runnable task) {
                // Runs the task immediately, where the game defers it to the main thread.
                task.run();
                return CompletableFuture.completedFuture(null);
            }
        });
    }
}
