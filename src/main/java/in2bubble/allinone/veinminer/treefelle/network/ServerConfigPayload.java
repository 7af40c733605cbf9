/*
 * Carries two flags and a string under the id all-in-one-veinminer:server_config, encoded by a
 * codec built from the private write and read methods.
 */
package in2bubble.allinone.veinminer.treefelle.network;

import net.minecraft.class_2540;
import net.minecraft.class_2960;
import net.minecraft.class_8710;
import net.minecraft.class_9139;

public record ServerConfigPayload(boolean serverControlled, boolean operator, String data) implements class_8710 {

    public static final class_8710.class_9154<ServerConfigPayload> TYPE =
            new class_8710.class_9154<>(class_2960.method_60655("all-in-one-veinminer", "server_config"));

    public static final class_9139<class_2540, ServerConfigPayload> STREAM_CODEC =
            class_8710.method_56484(ServerConfigPayload::write, ServerConfigPayload::read);

    /**
     * Fields go out as serverControlled, operator, then data; read must consume them in this same
     * order or values land in the wrong fields.
     */
    private void write(class_2540 buf) {
        buf.method_52964(serverControlled);
        buf.method_52964(operator);
        // The string is bounded by 32767, and read uses the same limit.
        buf.method_10788(data, 32767);
    }

    private static ServerConfigPayload read(class_2540 buf) {
        // Java evaluates these arguments left to right, so the first boolean read becomes
        // serverControlled and the second operator.
        return new ServerConfigPayload(buf.readBoolean(), buf.readBoolean(), buf.method_10800(32767));
    }

    @Override
    public class_8710.class_9154<? extends class_8710> method_56479() {
        return TYPE;
    }

}
