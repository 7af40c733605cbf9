/*
 * Gives Mod Menu a factory for this mod's settings screen; the class is marked for the client
 * only.
 */
package in2bubble.allinone.veinminer.treefelle.client.gui;

import com.terraformersmc.modmenu.api.ConfigScreenFactory;
import com.terraformersmc.modmenu.api.ModMenuApi;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

@Environment(EnvType.CLIENT)
public final class ModMenuIntegration implements ModMenuApi {

    @Override
    public ConfigScreenFactory<?> getModConfigScreenFactory() {
        // The constructor reference serves as the factory, so each request builds a new
        // ModMenuAdvancedScreen from the argument Mod Menu passes.
        return ModMenuAdvancedScreen::new;
    }

}
