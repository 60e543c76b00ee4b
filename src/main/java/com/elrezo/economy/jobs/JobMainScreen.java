package com.elrezo.economy.jobs;

import net.minecraft.class_10799;
import net.minecraft.class_1661;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_332;
import net.minecraft.class_465;

/**
 * Plain container screen for JobMainMenu over the six-row chest background. The server fills the
 * grid; the base screen draws the slots and sends clicks to the menu.
 */
public class JobMainScreen extends class_465<JobMainMenu> {
    static final class_2960 TEXTURE = class_2960.method_60656("textures/gui/container/generic_54.png");

    public JobMainScreen(JobMainMenu menu, class_1661 inventory, class_2561 title) {
        super(menu, inventory, title);
        // Six rows of 18 px above the player's inventory, as the vanilla six-row chest.
        this.field_2779 = 114 + 6 * 18;
        this.field_25270 = this.field_2779 - 94;
    }

    @Override
    protected void method_2389(class_332 context, float deltaTicks, int mouseX, int mouseY) {
        context.method_25290(class_10799.field_56883, TEXTURE, this.field_2776, this.field_2800, 0.0F, 0.0F, this.field_2792, this.field_2779, 256, 256);
    }
}
