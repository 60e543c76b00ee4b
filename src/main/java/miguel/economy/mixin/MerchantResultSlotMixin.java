/*
 * Hooks the end of method_7667 on class_1727 so that, when the jobs feature is enabled in Config,
 * each class_3222 taking a stack from that slot passes it to JobsService.handleVillagerTrade.
 * Other player types and a disabled setting skip the call entirely.
 */
package miguel.economy.mixin;

import com.elrezo.economy.Config;
import com.elrezo.economy.jobs.JobsService;

import net.minecraft.class_1657;
import net.minecraft.class_1727;
import net.minecraft.class_1799;
import net.minecraft.class_3222;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_1727.class)
public class MerchantResultSlotMixin {
    @Inject(method = "method_7667", at = @At("TAIL"))
    private void miguelEconomy$onTake(class_1657 player, class_1799 stack, CallbackInfo ci) {
        if (!Config.ENABLE_JOBS.get()) {
            return;
        }
        if (player instanceof class_3222 sp) {
            JobsService.handleVillagerTrade(sp, stack);
        }
    }
}
