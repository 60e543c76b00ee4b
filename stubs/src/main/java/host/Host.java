// The stand-in host (no Minecraft, no Fabric Loader): loads the mod as Fabric does, runs the stand-in server and the
// local client in this thread, and runs console lines (the verbs are in Console). Tests drive it through this class.
package host;

import dev.ftb.mods.ftbchunks.api.FTBChunksAPI;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import eu.pb4.placeholders.api.Placeholders;
import host.dashboard.DashboardServer;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.event.Event;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.class_310;
import net.minecraft.class_3222;
import net.minecraft.class_3244;
import net.minecraft.class_5455;
import net.minecraft.server.MinecraftServer;

public final class Host implements AutoCloseable {
    static {
        // Netty's buffers work without sun.misc.Unsafe, which recent JDKs warn about on every start.
        if (System.getProperty("io.netty.noUnsafe") == null) {
            System.setProperty("io.netty.noUnsafe", "true");
        }
    }

    private final Set<String> options;
    private final Output output;
    private final MinecraftServer server;
    private final class_310 client = class_310.method_1551();
    private final Console console;
    private final DashboardServer dashboard;
    private boolean stopped;

    private Host(Path runDir, Set<String> options, Output output) throws Exception {
        this.options = options;
        this.output = output;
        Event.clearAll();
        Placeholders.getPlaceholders().keySet().forEach(Placeholders::remove);
        PayloadTypeRegistry.clearAll();
        ServerPlayNetworking.clearReceivers();
        ClientPlayNetworking.clearReceivers();
        client.method_1507(null);
        client.field_1724 = null;
        client.field_1687 = null;
        dashboard = options.contains("dashboard") ? DashboardServer.start() : null;
        if (dashboard != null) {
            dashboard.pointLinkFile(runDir.resolve("config").resolve("migueleconomymax"));
        }
        ModLoader.load(runDir.resolve("config"), modIds(options));
        server = new MinecraftServer(runDir, new class_5455.class_6890() { });
        if (options.contains("ftbchunks")) {
            FTBChunksAPI.serverStarting(server);
        }
        CommandRegistrationCallback.EVENT.invoker().register(server.method_3734().method_9235(), null, null);
        ServerLifecycleEvents.SERVER_STARTED.invoker().onServerStarted(server);
        console = new Console(this);
        runTasks();
    }

    /** options: ftbchunks (with ftbteams), opac, placeholders, tab (reported as loaded mods), dashboard. */
    public static Host start(Path runDir, String... options) throws Exception {
        Output output = new Output();
        try {
            return new Host(runDir, Set.of(options), output);
        } catch (Exception | Error e) {
            output.restore();
            throw e;
        }
    }

    private static List<String> modIds(Set<String> options) {
        List<String> ids = new ArrayList<>();
        for (String option : options) {
            switch (option) {
                case "ftbchunks" -> ids.addAll(List.of("ftbchunks", "ftbteams"));
                case "opac" -> ids.add("openpartiesandclaims");
                case "placeholders" -> ids.add("placeholder-api");
                case "tab" -> ids.add("tab");
                default -> { }
            }
        }
        return ids;
    }

    /** Runs one console line and returns everything printed while it ran. */
    public String run(String line) {
        output.take();
        try {
            console.run(line.strip());
        } catch (RuntimeException e) {
            System.out.println("[Host] " + line + ": " + e);
        }
        runTasks();
        return output.take();
    }

    public MinecraftServer server() {
        return server;
    }

    public class_310 client() {
        return client;
    }

    /** The stand-in dashboard server, when started with the option "dashboard". */
    public DashboardServer dashboard() {
        return dashboard;
    }

    public boolean hasOption(String option) {
        return options.contains(option);
    }

    public boolean isStopped() {
        return stopped;
    }

    /** One server tick (tasks, then END_SERVER_TICK), then one client tick. */
    void tick() {
        server.tick();
        ServerTickEvents.END_SERVER_TICK.invoker().onEndTick(server);
        client.method_1574();
        runTasks();
    }

    /** Runs the server's and the client's queued tasks, 16 rounds of both, so payloads bouncing between them are answered. */
    void runTasks() {
        for (int round = 0; round < 16; round++) {
            server.runTasks();
            client.runTasks();
        }
    }

    /** "stop": the stopping event, then the server stops. */
    void stop() {
        if (!stopped) {
            stopped = true;
            ServerLifecycleEvents.SERVER_STOPPING.invoker().onServerStopping(server);
            for (class_3222 player : List.copyOf(server.method_3760().method_14571())) {
                ServerPlayConnectionEvents.DISCONNECT.invoker().onPlayDisconnect(new class_3244(player), server);
            }
            server.stop();
            ClientPlayNetworking.connect(client, server, null);
            client.method_1507(null);
        }
    }

    @Override
    public void close() {
        try {
            stop();
        } finally {
            if (dashboard != null) {
                dashboard.close();
            }
            output.restore();
        }
    }
}
