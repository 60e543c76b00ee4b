// Stand-in for Minecraft's PlayerConfigEntry / NameAndId (intermediary net.minecraft.class_11560).
package net.minecraft;

import com.mojang.authlib.GameProfile;

import java.util.UUID;

public record class_11560(UUID comp_4422, String comp_4423) {
    public class_11560(GameProfile profile) {
        this(profile.id(), profile.name());
    }
}
