/*
 * Runs each event delivery as its own executor task: enqueue queues one pending post and submits
 * this runnable once, so each run polls exactly one post and hands it to the bus for subscriber
 * invocation.
 */
package unnamed;

/**
 * Posts events in background.
 *
 * @see EventBus
 */
final class AsyncPoster implements Runnable {

    private final EventBus eventBus;
    private final PendingPostQueue queue;

    AsyncPoster(EventBus eventBus) {
        this.eventBus = eventBus;
        queue = new PendingPostQueue();
    }

    public void enqueue(Subscription subscription, Object event) {
        PendingPost pendingPost = PendingPost.obtainPendingPost(subscription, event);
        queue.enqueue(pendingPost);
        eventBus.executorService.execute(this);
    }

    @Override
    public void run() {
        PendingPost pendingPost = queue.poll();
        if(pendingPost == null) {
            throw new IllegalStateException("No pending post available");
        }
        eventBus.invokeSubscriber(pendingPost);
    }
}
