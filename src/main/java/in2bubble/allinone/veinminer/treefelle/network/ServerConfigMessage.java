/*
 * Carries the server's settings to a client: whether the server controls them, whether the
 * recipient may change them, and the serialized settings string.
 */
package in2bubble.allinone.veinminer.treefelle.network;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record ServerConfigMessage(boolean serverControlled, boolean operator, String data) implements CustomPacketPayload {
    public static final CustomPacketPayload.Type<ServerConfigMessage> TYPE =
            new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("all_in_one_veinminer", "server_config"));
    /**
     * The encoder writes two booleans and then the string, and the decoder reads them back in the
     * same order; reordering either side breaks decoding. Both sides cap the string at 32767
     * characters, so a longer settings string cannot be sent.
     */
    public static final StreamCodec<FriendlyByteBuf, ServerConfigMessage> STREAM_CODEC = StreamCodec.of(
            (buffer, message) -> {
                buffer.writeBoolean(message.serverControlled());
                buffer.writeBoolean(message.operator());
                buffer.writeUtf(message.data(), 32767);
            },
            buffer -> new ServerConfigMessage(buffer.readBoolean(), buffer.readBoolean(), buffer.readUtf(32767))
    );

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
