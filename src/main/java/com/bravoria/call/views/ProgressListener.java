package com.bravoria.call.views;

/**
 * 进度Listener
 */
public interface ProgressListener {
    /**
     * Listener回调添加进度
     * */
    void onProgress(float progress);
}
