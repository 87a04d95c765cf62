package com.jalvaro.lagujrocksv2;

// Callback for deleting a merged cache map file; the result is ignored.
final class AudioCacheService$2 implements FileDeleteTask.DeleteCallback {
    final AudioCacheService service;
    final String path;

    /**
     * This keeps the service and the deleted file's path for the callback.
     */
    AudioCacheService$2(AudioCacheService service, String path) {
        this.service = service;
        this.path = path;
    }

    @Override
    public final void onResult(boolean success) {
    }
}
