/*
 * Hands one value from a delivering thread to a waiting one through a single-use CountDownLatch,
 * after skipping as many deliveries as expect calls registered while no wait was armed.
 */
package unnamed;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

final class BlockingValue<T> {
    private CountDownLatch latch;
    private int pendingCount;
    private T value;

    BlockingValue() {
    }

    private BlockingValue(boolean startWaiting) {
        if (startWaiting) {
            if (isWaiting()) {
                throw new RuntimeException("Should not happen.");
            }
            this.value = null;
            this.latch = new CountDownLatch(1);
        }
    }

    private boolean isWaiting() {
        return this.latch != null;
    }

    private void reset() {
        if (isWaiting()) {
            throw new RuntimeException("Should not happen.");
        }
        this.value = null;
        this.latch = new CountDownLatch(1);
    }

    final void expect() {
        if (!isWaiting()) {
            this.pendingCount++;
        }
    }

    /**
     * Example: two expect calls followed by three deliveries drop the first two and pass only the
     * third to the waiter; with no latch armed, a delivered value is discarded.
     */
    final void deliver(T newValue) {
        if (this.pendingCount > 0) {
            this.pendingCount--;
            return;
        }
        if (isWaiting()) {
            this.value = newValue;
            this.latch.countDown();
        }
    }

    private T awaitValue(long millis) {
        return awaitTimed(millis, TimeUnit.MILLISECONDS);
    }

    private T awaitDefault() {
        return awaitTimed(1, TimeUnit.MINUTES);
    }

    /**
     * A timeout or interrupt still returns, yielding null if nothing arrived; the latch is cleared
     * so that reset can arm a new wait.
     */
    private T awaitTimed(long timeout, @NonNull TimeUnit timeunit) {
        try {
            this.latch.await(timeout, timeunit);
        } catch (Exception e) {
            e.printStackTrace();
        }
        T curValue = this.value;
        this.value = null;
        this.latch = null;
        return curValue;
    }
}
