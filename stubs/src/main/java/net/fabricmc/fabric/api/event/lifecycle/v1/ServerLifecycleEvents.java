// Stand-in for Fabric API's ServerLifecycleEvents (the events the mod listens to; fired by the host).
package net.fabricmc.fabric.api.event.lifecycle.v1;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.server.MinecraftServer;

/**
 * Listeners run in plain registration order, with none of the event phases Fabric API's events
 * offer.
 */
public final class ServerLifecycleEvents {
    public static final Event<ServerStarted> SERVER_STARTED = Event.create(listeners -> server -> {
        for (ServerStarted listener : listeners) {
            listener.onServerStarted(server);
        }
    });
    public static final Event<ServerStopping> SERVER_STOPPING = Event.create(listeners -> server -> {
        for (ServerStopping listener : listeners) {
            listener.onServerStopping(server);
        }
    });

    private ServerLifecycleEvents() {
    }

    @FunctionalInterface
    public interface ServerStarted {
        void onServerStarted(MinecraftServer server);
    }

    @FunctionalInterface
    public interface ServerStopping {
        void onServerStopping(MinecraftServer server);
    }
}
