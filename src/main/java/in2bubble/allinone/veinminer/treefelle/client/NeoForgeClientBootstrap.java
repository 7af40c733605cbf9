package in2bubble.allinone.veinminer.treefelle.client;

import in2bubble.allinone.veinminer.treefelle.client.gui.ModMenuAdvancedScreen;

import net.neoforged.fml.ModContainer;
import net.neoforged.neoforge.client.gui.IConfigScreenFactory;
import net.neoforged.neoforge.common.NeoForge;

/**
 * Client-only start: the pause-menu button and the mod's config screen in the mods list.
 */
public final class NeoForgeClientBootstrap {
    private NeoForgeClientBootstrap() {
    }

    public static void register(ModContainer modContainer) {
        NeoForge.EVENT_BUS.register(NeoForgeClientEvents.class);
        modContainer.registerExtensionPoint(IConfigScreenFactory.class, (container, parent) -> new ModMenuAdvancedScreen(parent));
    }
}
