// Stand-in for a Minecraft server (not rebuilt): a plain single-process host that lets Allay run.
package chat.allay.stubs.server;

import java.util.ArrayList;
import java.util.List;
import java.util.PriorityQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;

/** The main thread, ticking 20 times a second and running the due tasks, and the async pool. */
final class Ticks implements BukkitScheduler {
    private static final Logger LOG = Logger.getLogger("Server");

    private final PriorityQueue<Task> queue = new PriorityQueue<>((a, b) -> a.next != b.next ? Long.compare(a.next, b.next) : Integer.compare(a.id, b.id));
    private final AtomicInteger ids = new AtomicInteger();
    private final ExecutorService async = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "Server async");
        t.setDaemon(true);
        return t;
    });
    private final Runnable everyTick;
    private final Thread main;
    private volatile boolean running = true;
    private volatile long tick;

    /** Starts the main thread; everyTick runs at the end of each tick (the world's machines). */
    Ticks(Runnable everyTick) {
        this.everyTick = everyTick;
        this.main = new Thread(this::loop, "Server thread");
        main.start();
    }

    boolean onMain() { return Thread.currentThread() == main; }

    long tick() { return tick; }

    private void loop() {
        while (running) {
            long start = System.nanoTime();
            List<Task> due = new ArrayList<>();
            synchronized (queue) {
                tick++;
                while (!queue.isEmpty() && queue.peek().next <= tick) due.add(queue.poll());
            }
            for (Task task : due) {
                if (task.cancelled) continue;
                if (task.sync) task.run();
                else async.execute(task);
                if (task.period > 0 && !task.cancelled) {
                    task.next = tick + task.period;
                    synchronized (queue) { queue.add(task); }
                }
            }
            try {
                everyTick.run();
            } catch (Throwable e) {
                LOG.log(Level.SEVERE, "Error while ticking the world", e);
            }
            synchronized (this) { notifyAll(); }
            long left = 50_000_000L - (System.nanoTime() - start);
            if (left > 0) {
                try {
                    Thread.sleep(left / 1_000_000L, (int) (left % 1_000_000L));
                } catch (InterruptedException e) {
                    return;
                }
            }
        }
    }

    /** Blocks the calling (console) thread for the given number of ticks. */
    void await(long ticks) throws InterruptedException {
        long until = tick + ticks;
        synchronized (this) {
            while (running && tick < until) wait(1000);
        }
    }

    /** Runs the job on the main thread and waits for it; run directly when already on it. */
    <T> T call(Callable<T> job) throws Exception {
        if (onMain()) return job.call();
        FutureTask<T> future = new FutureTask<>(job);
        schedule(null, future, true, 0, -1);
        try {
            return future.get();
        } catch (java.util.concurrent.ExecutionException e) {
            throw e.getCause() instanceof Exception ex ? ex : e;
        }
    }

    /** Stops the loop and the pool. */
    void stop() {
        running = false;
        async.shutdownNow();
    }

    private Task schedule(Plugin owner, Runnable job, boolean sync, long delay, long period) {
        Task task = new Task(ids.incrementAndGet(), owner, job, sync, period <= 0 ? period : Math.max(1, period));
        synchronized (queue) {
            task.next = tick + Math.max(1, delay);
            queue.add(task);
        }
        return task;
    }

    /**
     * The plugin is checked neither for null nor for being enabled in any of these methods,
     * whereas Bukkit's scheduler refuses a null or disabled plugin with an exception.
     */
    @Override public BukkitTask runTask(Plugin plugin, Runnable task) { return schedule(plugin, task, true, 0, -1); }
    @Override public BukkitTask runTaskAsynchronously(Plugin plugin, Runnable task) {
        Task t = new Task(ids.incrementAndGet(), plugin, task, false, -1);
        async.execute(t);
        return t;
    }
    @Override public BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay) { return schedule(plugin, task, true, delay, -1); }
    @Override public BukkitTask runTaskLaterAsynchronously(Plugin plugin, Runnable task, long delay) { return schedule(plugin, task, false, delay, -1); }
    @Override public BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period) { return schedule(plugin, task, true, delay, period); }
    @Override public BukkitTask runTaskTimerAsynchronously(Plugin plugin, Runnable task, long delay, long period) { return schedule(plugin, task, false, delay, period); }

    @Override public <T> Future<T> callSyncMethod(Plugin plugin, Callable<T> task) {
        FutureTask<T> future = new FutureTask<>(task);
        schedule(plugin, future, true, 0, -1);
        return future;
    }

    @Override public void cancelTasks(Plugin plugin) {
        synchronized (queue) {
            // Only tasks still in the queue are cancelled; one started by runTaskAsynchronously
            // never enters it and goes on running, unlike Bukkit, which cancels every task the
            // plugin owns.
            for (Task task : queue) if (task.owner == plugin) task.cancelled = true;
            queue.removeIf(t -> t.cancelled);
        }
    }

    /** A scheduled job; a period of -1 runs it once. */
    private final class Task implements BukkitTask, Runnable {
        final int id;
        final Plugin owner;
        final Runnable job;
        final boolean sync;
        final long period;
        long next;
        volatile boolean cancelled;

        Task(int id, Plugin owner, Runnable job, boolean sync, long period) {
            this.id = id; this.owner = owner; this.job = job; this.sync = sync; this.period = period;
        }

        @Override public void run() {
            try {
                job.run();
            } catch (Throwable e) {
                LOG.log(Level.WARNING, "Task #" + id + " for " + owner + " generated an exception", e);
            }
        }

        @Override public int getTaskId() { return id; }
        @Override public Plugin getOwner() { return owner; }
        @Override public boolean isSync() { return sync; }
        @Override public boolean isCancelled() { return cancelled; }
        @Override public void cancel() {
            cancelled = true;
            synchronized (queue) { queue.remove(this); }
        }
    }
}
