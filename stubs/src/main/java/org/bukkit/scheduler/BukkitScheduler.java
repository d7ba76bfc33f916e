// Stand-in for Bukkit's scheduler: repeating tasks counted in ticks (20 a second). The stand-in
// server advances it from a background thread; tests advance it directly.
package org.bukkit.scheduler;

import java.util.List;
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
    private long tick;
    private int lastId;

    public synchronized int scheduleAsyncRepeatingTask(JavaPlugin plugin, Runnable task, long delay, long period) {
        tasks.add(new Task(plugin, task, tick + delay, Math.max(1, period)));
        return ++lastId;
    }

    public void cancelTasks(JavaPlugin plugin) {
        tasks.removeIf(t -> t.plugin == plugin);
    }

    /** Moves time on by the given number of ticks, running each task that falls due. */
    public synchronized void advance(long ticks) {
        for (long end = tick + ticks; tick < end; ) {
            ++tick;
            for (Task t : tasks) {
                if (t.next <= tick) {
                    t.next += t.period;
                    try {
                        t.runnable.run();
                    } catch (RuntimeException e) {
                        t.plugin.getLogger().log(Level.WARNING, "Task of " + t.plugin.getDescription().getName() + " threw an exception", e);
                    }
                }
            }
        }
    }
}
