/*
 * A Runnable whose run does nothing, for callers that need a Runnable but no action.
 */
package client;

public final class NoOpRunnable implements Runnable {
    @Override
    public final void run() {
    }
}
