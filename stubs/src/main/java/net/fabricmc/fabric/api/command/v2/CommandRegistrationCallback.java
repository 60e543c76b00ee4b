// Stand-in for Fabric API's CommandRegistrationCallback (v2), invoked by the host when it builds the command dispatcher.
package net.fabricmc.fabric.api.command.v2;

import com.mojang.brigadier.CommandDispatcher;
import net.fabricmc.fabric.api.event.Event;
import net.minecraft.class_2168;

@FunctionalInterface
public interface CommandRegistrationCallback {
    Event<CommandRegistrationCallback> EVENT = Event.create(listeners -> (dispatcher, registryAccess, environment) -> {
        for (CommandRegistrationCallback listener : listeners) {
            listener.register(dispatcher, registryAccess, environment);
        }
    });

    /** registryAccess and environment are not read by the mod; the host passes null for both. */
    void register(CommandDispatcher<class_2168> dispatcher, Object registryAccess, Object environment);
}
