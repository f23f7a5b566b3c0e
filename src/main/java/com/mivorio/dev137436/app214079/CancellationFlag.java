package com.mivorio.dev137436.app214079;

/** A Cancellable that is only a flag, set from any thread and read by the work it stops. */
public class CancellationFlag implements Cancellable {

    private volatile boolean cancelled;

    @Override
    public void cancel() {
        cancelled = true;
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }
}
