/*
 * Delivers queued events on one executor task at a time: enqueue adds a pending post and submits a
 * runner only if none is active, and the runner drains the queue until it is empty. The executing
 * flag, changed under this object's lock, coordinates posting threads and the runner.
 */
package unnamed;

/**
 * Posts events in background.
 *
 * @see EventBus
 */
final class BackgroundPoster implements Runnable {

    private final EventBus eventBus;
    private final PendingPostQueue queue;

    private volatile boolean executing;

    BackgroundPoster(EventBus eventBus) {
        this.eventBus = eventBus;
        queue = new PendingPostQueue();
    }

    public void enqueue(Subscription subscription, Object event) {
        PendingPost pendingPost = PendingPost.obtainPendingPost(subscription, event);
        synchronized (this) {
            queue.enqueue(pendingPost);
            if (!executing) {
                executing = true;
                eventBus.executorService.execute(this);
            }
        }
    }

    @Override
    public void run() {
        try {
            try {
                while (true) {
                    // Waiting poll, may be interrupted
                    PendingPost pendingPost = queue.b();
                    if(pendingPost == null) {
                        // Re-polling under the lock catches a post enqueued after the empty wait
                        // but before executing is cleared; otherwise that post would wait for the
                        // next enqueue.
                        synchronized (this) {
                            // Check again, this time in synchronized
                            pendingPost = queue.poll();
                            if(pendingPost == null) {
                                executing = false;
                                return;
                            }
                        }
                    }
                    eventBus.invokeSubscriber(pendingPost);
                }
            } catch (InterruptedException e) {
                new StringBuilder()
                        .append(Thread.currentThread().getName()).append(" was interruppted");
            }
        } finally {
            // Clearing the flag on every exit, including interruption, lets the next enqueue start
            // a new runner.
            executing = false;
        }
    }
}
