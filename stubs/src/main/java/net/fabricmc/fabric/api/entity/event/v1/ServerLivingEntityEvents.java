// Stand-in for Fabric API's ServerLivingEntityEvents (ALLOW_DAMAGE and AFTER_DEATH, fired by the stand-in entities).
package net.fabricmc.fabric.api.entity.event.v1;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.class_1309;

public final class ServerLivingEntityEvents {
    /** Damage goes ahead only when every listener allows it. */
    public static final Event<AllowDamage> ALLOW_DAMAGE = Event.create(listeners -> (entity, source, amount) -> {
        for (AllowDamage listener : listeners) {
            if (!listener.allowDamage(entity, source, amount)) {
                return false;
            }
        }
        return true;
    });
    public static final Event<AfterDeath> AFTER_DEATH = Event.create(listeners -> (entity, source) -> {
        for (AfterDeath listener : listeners) {
            listener.afterDeath(entity, source);
        }
    });

    private ServerLivingEntityEvents() {
    }

    /** source is the damage source; the mod never reads it, so it is left untyped. */
    @FunctionalInterface
    public interface AllowDamage {
        boolean allowDamage(class_1309 entity, Object source, float amount);
    }

    @FunctionalInterface
    public interface AfterDeath {
        void afterDeath(class_1309 entity, Object source);
    }
}
