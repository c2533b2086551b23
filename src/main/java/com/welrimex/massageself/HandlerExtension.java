package com.welrimex.massageself;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/** Brings the subtitles timer's messages to the main thread, where each refreshes the label. */
class HandlerExtension extends Handler {
    final VideoViewActivity mActivity;

    HandlerExtension(VideoViewActivity activity) {
        super(Looper.getMainLooper());
        mActivity = activity;
    }

    @Override
    public void handleMessage(Message msg) {
        mActivity.updateSubtitles();
    }
}
