/*
 * Wraps a single string in a payload with id all-in-one-veinminer:sync_custom_blocks; its codec
 * writes and reads only that string.
 */
package in2bubble.allinone.veinminer.treefelle.network;

import net.minecraft.class_2540;
import net.minecraft.class_2960;
import net.minecraft.class_8710;
import net.minecraft.class_9139;

public record SyncCustomBlocksPayload(String data) implements class_8710 {

    public static final class_8710.class_9154<SyncCustomBlocksPayload> TYPE =
            new class_8710.class_9154<>(class_2960.method_60655("all-in-one-veinminer", "sync_custom_blocks"));

    public static final class_9139<class_2540, SyncCustomBlocksPayload> STREAM_CODEC =
            class_8710.method_56484(SyncCustomBlocksPayload::write, SyncCustomBlocksPayload::read);

    private void write(class_2540 buf) {
        // The same 32767 bound appears in read, so both sides agree on the largest string.
        buf.method_10788(data, 32767);
    }

    private static SyncCustomBlocksPayload read(class_2540 buf) {
        return new SyncCustomBlocksPayload(buf.method_10800(32767));
    }

    /**
     * Every instance reports the one static TYPE, so all payloads of this record share a single
     * id.
     */
    @Override
    public class_8710.class_9154<? extends class_8710> method_56479() {
        return TYPE;
    }

}
