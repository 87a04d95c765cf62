package com.jalvaro.lagujrocksv2;

// Callback for deleting a merged cache map file; the result is ignored.
final class MergedMapDeleteCallback implements FileDeleteTask.DeleteCallback {
    final AudioCacheService service;
    final String path;

    /**
     * This keeps the service and the deleted file's path for the callback.
     */
    MergedMapDeleteCallback(AudioCacheService service, String path) {
        this.service = service;
        this.path = path;
    }

    @Override
    public final void onResult(boolean success) {
    }
}
