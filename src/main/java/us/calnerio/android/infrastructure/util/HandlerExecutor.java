package us.calnerio.android.infrastructure.util;

import android.os.Handler;

import java.util.concurrent.Executor;

/**
 * Runs each task on the thread of the given Handler's looper.
 */
public class HandlerExecutor implements Executor {

    private final Handler handler;

    public HandlerExecutor(final Handler handler) {
        this.handler = handler;
    }

    @Override
    public void execute(final Runnable command) {
        handler.post(command);
    }
}
