/*
 * Carries a client's serialized settings string to the server in a single payload.
 */
package in2bubble.allinone.veinminer.treefelle.network;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record SyncSettingsMessage(String data) implements CustomPacketPayload {
    public static final CustomPacketPayload.Type<SyncSettingsMessage> TYPE =
            new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("all_in_one_veinminer", "sync_settings"));
    /**
     * The 32767-character limit applies on both write and read; a longer settings string fails to
     * encode rather than being cut short.
     */
    public static final StreamCodec<FriendlyByteBuf, SyncSettingsMessage> STREAM_CODEC = StreamCodec.of(
            (buffer, message) -> buffer.writeUtf(message.data(), 32767),
            buffer -> new SyncSettingsMessage(buffer.readUtf(32767))
    );

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
