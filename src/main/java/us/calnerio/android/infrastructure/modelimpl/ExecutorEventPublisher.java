/*
 * Publishes events asynchronously: publish returns at once, and the inherited lookup and
 * handleEvent calls run later on the supplied Executor, while registration is unchanged.
 */
package us.calnerio.android.infrastructure.modelimpl;

import java.util.concurrent.Executor;

import us.calnerio.model.Event;

public class ExecutorEventPublisher extends DefaultEventPublisher {
    private final Executor executor;

    public ExecutorEventPublisher(Executor executor) {
        this.executor = executor;
    }

    @Override
    public void publish(final Event event) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                ExecutorEventPublisher.super.publish(event);
            }
        });
    }
}
