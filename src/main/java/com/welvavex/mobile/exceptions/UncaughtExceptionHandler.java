package com.welvavex.mobile.exceptions;

import android.util.Log;

import com.welvavex.mobile.Application;
import com.welvavex.mobile.debug.LogsDBAdapter;

/**
 * Default handler for uncaught exceptions: logs the exception's stack trace to the logs database
 * (LogsDBAdapter, type TYPE_EXCEPTION), then hands it on to the handler that was in place before.
 */
public class UncaughtExceptionHandler implements Thread.UncaughtExceptionHandler {
    private final Thread.UncaughtExceptionHandler mPreviousHandler;

    public UncaughtExceptionHandler(Thread.UncaughtExceptionHandler previousHandler) {
        mPreviousHandler = previousHandler;
    }

    public void uncaughtException(Thread thread, Throwable ex) {
        LogsDBAdapter logDb = new LogsDBAdapter(Application.getPlatformProvider().getContext());
        logDb.open();
        logDb.insertLog(System.currentTimeMillis(), Log.getStackTraceString(ex), LogsDBAdapter.TYPE_EXCEPTION);
        logDb.close();
        if (mPreviousHandler != null) {
            mPreviousHandler.uncaughtException(thread, ex);
        }
    }
}
