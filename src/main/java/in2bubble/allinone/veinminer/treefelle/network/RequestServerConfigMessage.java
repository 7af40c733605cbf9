/*
 * Defines an empty client-to-server payload that asks the server to send back its current
 * settings.
 */
package in2bubble.allinone.veinminer.treefelle.network;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record RequestServerConfigMessage() implements CustomPacketPayload {
    public static final CustomPacketPayload.Type<RequestServerConfigMessage> TYPE =
            new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("all_in_one_veinminer", "request_server_config"));
    /**
     * The unit codec writes no bytes and decodes every packet to this one shared instance, which
     * works because the record holds no state.
     */
    public static final StreamCodec<FriendlyByteBuf, RequestServerConfigMessage> STREAM_CODEC =
            StreamCodec.unit(new RequestServerConfigMessage());

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
