// Stand-in for NeoForge's FMLEnvironment; the stand-in loader runs as a client unless the host says otherwise.
package net.neoforged.fml.loading;

import net.neoforged.api.distmarker.Dist;

public final class FMLEnvironment {
    public static Dist dist = Dist.CLIENT;

    private FMLEnvironment() {
    }
}
