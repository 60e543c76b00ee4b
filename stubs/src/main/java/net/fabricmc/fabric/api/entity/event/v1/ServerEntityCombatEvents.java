// Stand-in for Fabric API's ServerEntityCombatEvents (AFTER_KILLED_OTHER_ENTITY, fired by the host when an entity's
// attacker killed it).
package net.fabricmc.fabric.api.entity.event.v1;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.class_1297;
import net.minecraft.class_1309;
import net.minecraft.class_3218;

public final class ServerEntityCombatEvents {
    public static final Event<AfterKilledOtherEntity> AFTER_KILLED_OTHER_ENTITY = Event.create(listeners -> (world, entity, killedEntity, damageSource) -> {
        for (AfterKilledOtherEntity listener : listeners) {
            listener.afterKilledOtherEntity(world, entity, killedEntity, damageSource);
        }
    });

    private ServerEntityCombatEvents() {
    }

    /** entity is the killer; damageSource is the killing damage source, which the mod never reads, so it is left untyped. */
    @FunctionalInterface
    public interface AfterKilledOtherEntity {
        void afterKilledOtherEntity(class_3218 world, class_1297 entity, class_1309 killedEntity, Object damageSource);
    }
}
