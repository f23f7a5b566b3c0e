/*
 * Runnable that calls load on the given AudioService with the stored path, on whatever thread runs
 * it.
 */
package com.mivorio.dev137436.app214079;

final class AudioServiceLoadTask implements Runnable {

    final AudioService service;
    final String path;

    AudioServiceLoadTask(AudioService service, String path) {
        this.service = service;
        this.path = path;
    }

    @Override
    public final void run() {
        service.load(path);
    }
}
