package com.jalrarex.common;

import android.os.Handler;
import android.os.Looper;

import com.google.protobuf.GeneratedMessage;

/**
 * Callback of one socket request. onSuccess is called on ClientManage's handler thread; failures
 * come from the receive, timeout and init threads, so sendFailureMessage moves them to the main
 * thread, where the implementations touch the UI.
 */
public abstract class SocketCallback {
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    public abstract void onSuccess(GeneratedMessage head, byte[] body);

    /**
     * code 1: offline, timeout or no client; 4: the request packet could not be built.
     */
    public abstract void onFailure(int code);

    public abstract void onSended();

    public void sendFailureMessage(final int code) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                onFailure(code);
            }
        });
    }
}
