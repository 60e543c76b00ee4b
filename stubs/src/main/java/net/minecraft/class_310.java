// Stand-in for Minecraft's MinecraftClient (intermediary net.minecraft.class_310): the client singleton with the
// open screen, the local player and a task queue the host drains. Nothing is rendered.
package net.minecraft;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

public class class_310 {
    private static final class_310 INSTANCE = new class_310();

    public class_437 field_1755;
    public class_746 field_1724;
    public class_638 field_1687;
    public final class_315 field_1690 = new class_315();
    public final class_327 field_1772 = new class_327();
    private final class_1041 window = new class_1041(640, 360);
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();

    public static class_310 method_1551() {
        return INSTANCE;
    }

    public class_1041 method_22683() {
        return window;
    }

    /** Opens the screen (null closes the open one) and initialises it at the window's scaled size. */
    public void method_1507(class_437 screen) {
        field_1755 = screen;
        if (screen != null) {
            screen.method_25423(this, window.method_4486(), window.method_4502());
        }
    }

    /** Queues the task for the client thread; the host runs it in runTasks(). */
    public void execute(Runnable task) {
        tasks.add(task);
    }

    /** Runs every queued task, including tasks queued meanwhile. Host-facing. */
    public void runTasks() {
        Runnable task;
        while ((task = tasks.poll()) != null) {
            task.run();
        }
    }

    /** One client tick: ticks the open screen. */
    public void method_1574() {
        if (field_1755 != null) {
            field_1755.method_25393();
        }
    }

    /** Renders the open screen into a fresh recording context, with the mouse at the given point. Host-facing. */
    public class_332 renderScreen(int mouseX, int mouseY) {
        class_332 context = new class_332();
        if (field_1755 != null) {
            field_1755.method_25394(context, mouseX, mouseY, 0f);
        }
        return context;
    }
}
