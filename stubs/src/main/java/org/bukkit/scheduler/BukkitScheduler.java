// Stand-in for Bukkit's scheduler: repeating tasks counted in ticks (20 a second), which the stand-in
// server advances from a background thread and tests directly, and sync tasks, which the server runs
// on its main thread after each console line.
package org.bukkit.scheduler;

import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;

import org.bukkit.plugin.java.JavaPlugin;

public class BukkitScheduler {
    private static class Task {
        final JavaPlugin plugin;
        final Runnable runnable;
        final long period;
        long next;

        Task(JavaPlugin plugin, Runnable runnable, long next, long period) {
            this.plugin = plugin;
            this.runnable = runnable;
            this.next = next;
            this.period = period;
        }
    }

    private final List<Task> tasks = new CopyOnWriteArrayList<Task>();
    private final Queue<Task> syncTasks = new ConcurrentLinkedQueue<Task>();
    private long tick;
    private int lastId;

    public synchronized int scheduleAsyncRepeatingTask(JavaPlugin plugin, Runnable task, long delay, long period) {
        tasks.add(new Task(plugin, task, tick + delay, Math.max(1, period)));
        return ++lastId;
    }

    public int scheduleSyncDelayedTask(JavaPlugin plugin, Runnable task) {
        syncTasks.add(new Task(plugin, task, 0, 0));
        return 0;
    }

    public void cancelTasks(JavaPlugin plugin) {
        tasks.removeIf(t -> t.plugin == plugin);
        syncTasks.removeIf(t -> t.plugin == plugin);
    }

    /** Runs the sync tasks handed in so far, in order. */
    public void runSyncTasks() {
        for (Task t; (t = syncTasks.poll()) != null; ) {
            run(t);
        }
    }

    /** Moves time on by the given number of ticks, running each task that falls due. */
    public synchronized void advance(long ticks) {
        for (long end = tick + ticks; tick < end; ) {
            ++tick;
            for (Task t : tasks) {
                if (t.next <= tick) {
                    t.next += t.period;
                    run(t);
                }
            }
        }
    }

    private static void run(Task t) {
        try {
            t.runnable.run();
        } catch (RuntimeException e) {
            t.plugin.getLogger().log(Level.WARNING, "Task of " + t.plugin.getDescription().getName() + " threw an exception", e);
        }
    }
}
