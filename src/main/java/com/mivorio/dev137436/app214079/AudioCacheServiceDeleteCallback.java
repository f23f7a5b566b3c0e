/*
 * Delete callback that keeps a service and a path, but its onComplete ignores the result, so a
 * finished delete triggers nothing.
 */
package com.mivorio.dev137436.app214079;

final class AudioCacheServiceDeleteCallback implements FileDeleteTask.DeleteCallback {

    final AudioCacheService service;
    final String path;

    AudioCacheServiceDeleteCallback(AudioCacheService service, String path) {
        this.service = service;
        this.path = path;
    }

    @Override
    public final void onComplete(boolean deleted) {
        // Nothing to do once the deletion has finished.
    }

}
