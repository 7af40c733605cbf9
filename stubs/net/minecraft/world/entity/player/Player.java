// Stand-in for Minecraft's Player: its profile, experience, hunger and the messages shown to it.
package net.minecraft.world.entity.player;

import java.util.ArrayList;
import java.util.List;

import com.mojang.authlib.GameProfile;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;

public abstract class Player extends LivingEntity {
    public final List<Component> shownMessages = new ArrayList<>();
    public int totalExperience;
    private final GameProfile gameProfile;
    private float exhaustion;

    protected Player(Level level, GameProfile gameProfile) {
        super(level, gameProfile.getId());
        this.gameProfile = gameProfile;
    }

    public GameProfile getGameProfile() {
        return gameProfile;
    }

    @Override
    public Component getName() {
        return Component.literal(gameProfile.getName());
    }

    public void displayClientMessage(Component message, boolean actionBar) {
        shownMessages.add(message);
    }

    /**
     * Only adds to the total; Minecraft also updates level, progress and score.
     */
    public void giveExperiencePoints(int points) {
        totalExperience += points;
    }

    public void causeFoodExhaustion(float amount) {
        exhaustion += amount;
    }
}
