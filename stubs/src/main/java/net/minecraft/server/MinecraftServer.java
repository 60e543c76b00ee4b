// Stand-in for Minecraft's MinecraftServer (net.minecraft.server.MinecraftServer, name not obfuscated): holds the
// worlds, the players, the commands and the run directory (the world save is <runDir>/world). Tasks passed to
// execute() wait in a thread-safe queue until the host runs them (runTasks, tick) on the server thread, which is
// the thread that created the server.
package net.minecraft.server;

import net.minecraft.class_11561;
import net.minecraft.class_1937;
import net.minecraft.class_2168;
import net.minecraft.class_2170;
import net.minecraft.class_3218;
import net.minecraft.class_3324;
import net.minecraft.class_5218;
import net.minecraft.class_5321;
import net.minecraft.class_5455;
import net.minecraft.class_7497;

import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executor;

public class MinecraftServer implements Executor {
    private final Path runDir;
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private final Map<class_5321<class_1937>, class_3218> worlds = new LinkedHashMap<>();
    private final class_7497 apiServices;
    private final class_3324 playerManager;
    private final class_2170 commandManager = new class_2170();
    private final class_5455.class_6890 registryManager;
    private int ticks;

    /** registryManager may be null: the stand-in registries are global, so an empty one then stands for them. */
    public MinecraftServer(Path runDir, class_5455.class_6890 registryManager) {
        this.runDir = runDir;
        this.registryManager = registryManager != null ? registryManager : new class_5455.class_6890() {
        };
        this.apiServices = new class_7497(new class_11561(runDir.resolve("usercache.json")));
        this.playerManager = new class_3324(this, runDir.resolve("ops.json"));
        method_3735();
        try {
            for (class_3218 world : worlds.values()) world.loadBlocks(blocksFile(world));
        } catch (java.io.IOException e) {
            throw new java.io.UncheckedIOException(e);
        }
    }

    /** Host: where a world's blocks are saved (see class_1937.saveBlocks). */
    private Path blocksFile(class_3218 world) {
        return runDir.resolve("world").resolve("blocks").resolve(world.method_27983().method_29177().method_12832() + ".json");
    }

    /** loadWorld: creates the three vanilla dimensions. */
    protected void method_3735() {
        for (class_5321<class_1937> key : List.of(class_1937.field_25179, class_1937.field_25180, class_1937.field_25181)) {
            worlds.put(key, new class_3218(this, key));
        }
    }

    @Override
    public void execute(Runnable task) {
        tasks.add(task);
    }

    /** Host: runs every queued task, including those queued meanwhile. */
    public void runTasks() {
        Runnable task;
        while ((task = tasks.poll()) != null) {
            task.run();
        }
    }

    /** Host: one server tick (20 per second in the game): queued tasks run, block entities tick, then the tick counter advances. */
    public void tick() {
        runTasks();
        worlds.values().forEach(class_1937::method_18471);
        ticks++;
    }

    /** Host: saves the worlds' blocks. */
    public void stop() {
        try {
            for (class_3218 world : worlds.values()) world.saveBlocks(blocksFile(world));
        } catch (java.io.IOException e) {
            throw new java.io.UncheckedIOException(e);
        }
    }

    public int method_3780() {
        return ticks;
    }

    public Path method_27050(class_5218 savePath) {
        return runDir.resolve("world").resolve(savePath.method_27423()).normalize();
    }

    public class_3218 method_3847(class_5321<class_1937> key) {
        return worlds.get(key);
    }

    public class_3218 method_30002() {
        return worlds.get(class_1937.field_25179);
    }

    public class_3324 method_3760() {
        return playerManager;
    }

    public class_2170 method_3734() {
        return commandManager;
    }

    /** getCommandSource: the console, with permission level 4, at the overworld spawn. */
    public class_2168 method_3739() {
        return new class_2168(this, null);
    }

    public class_5455.class_6890 method_30611() {
        return registryManager;
    }

    public class_7497 method_73550() {
        return apiServices;
    }
}
