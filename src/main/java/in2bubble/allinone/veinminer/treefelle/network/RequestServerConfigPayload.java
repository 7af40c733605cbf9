/*
 * Defines a packet with no fields, identified only by its type id
 * all-in-one-veinminer:request_server_config, so the id alone tells it apart.
 */
package in2bubble.allinone.veinminer.treefelle.network;

import net.minecraft.class_2540;
import net.minecraft.class_2960;
import net.minecraft.class_8710;
import net.minecraft.class_9139;

public record RequestServerConfigPayload() implements class_8710 {

    public static final class_8710.class_9154<RequestServerConfigPayload> TYPE =
            new class_8710.class_9154<>(class_2960.method_60655("all-in-one-veinminer", "request_server_config"));

    /**
     * The codec pairs write and read: write emits nothing and read ignores the buffer, returning a
     * fresh empty instance.
     */
    public static final class_9139<class_2540, RequestServerConfigPayload> STREAM_CODEC =
            class_8710.method_56484(RequestServerConfigPayload::write, RequestServerConfigPayload::read);

    private void write(class_2540 buf) {
    }

    private static RequestServerConfigPayload read(class_2540 buf) {
        return new RequestServerConfigPayload();
    }

    /**
     * Every instance returns the one static TYPE.
     */
    @Override
    public class_8710.class_9154<? extends class_8710> method_56479() {
        return TYPE;
    }

}
