package com.mivorio.dev137436.app214079;

/** A piece of work that another thread can ask to stop. */
public interface Cancellable {

    void cancel();

    boolean isCancelled();
}
