/*
 * Runs actions after a delay counted in calls to tick(): schedule queues an action with its due
 * tick, and tick advances the counter and runs whatever has come due.
 */
package com.elrezo.economy.npc;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Minimal tick scheduler used by NPC abilities. */
public final class NpcScheduler {

    private NpcScheduler() {
    }

    private record ScheduledTask(long dueTick, Runnable action) {
    }

    private static final List<ScheduledTask> TASKS = new CopyOnWriteArrayList<>();
    private static long currentTick = 0L;

    /**
     * Example: at currentTick 10 a delay of 5 gives dueTick 15, so the action runs on the fifth
     * tick() call after this; a delay of 0 or less runs it now on the caller's thread.
     */
    public static void schedule(int delayTicks, Runnable action) {
        if (delayTicks <= 0) {
            action.run();
            return;
        }
        TASKS.add(new ScheduledTask(currentTick + delayTicks, action));
    }

    public static void tick() {
        currentTick++;
        if (TASKS.isEmpty()) {
            return;
        }
        List<ScheduledTask> due = new ArrayList<>();
        for (ScheduledTask task : TASKS) {
            if (task.dueTick() <= currentTick) {
                due.add(task);
            }
        }
        if (due.isEmpty()) {
            return;
        }
        // Due tasks are removed before any runs, so a failed task is not retried and a task
        // scheduled from inside an action waits for a later tick.
        TASKS.removeAll(due);
        for (ScheduledTask task : due) {
            try {
                task.action().run();
            } catch (Exception e) {
                System.err.println("[MiguelEconomy] NPC scheduled task failed: " + e.getMessage());
            }
        }
    }
}
