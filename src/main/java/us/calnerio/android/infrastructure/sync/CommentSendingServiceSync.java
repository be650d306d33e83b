/*
 * Starts CommentSendingService whenever a comment posting fails, so comments still in the pending
 * repository get resent. setUp registers the one subscriber. tearDown unregisters it and empties
 * the list, so setUp can run again later without leaving stale entries.
 */
package us.calnerio.android.infrastructure.sync;

import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

import us.calnerio.android.infrastructure.service.CommentSendingService;
import us.calnerio.model.EventPublisher;
import us.calnerio.model.EventSubscriber;
import us.calnerio.model.event.active.CommentPostingFailed;

public class CommentSendingServiceSync {
    private final Context context;
    private final EventPublisher eventPublisher;
    private final List<EventSubscriber<?>> eventSubscribers;

    public CommentSendingServiceSync(Context context, EventPublisher eventPublisher) {
        this.eventSubscribers = new ArrayList<EventSubscriber<?>>();
        this.context = context;
        this.eventPublisher = eventPublisher;
    }

    public void setUp() {
        addEventSubscriber(new EventSubscriber<CommentPostingFailed>() {
            @Override
            public void handleEvent(CommentPostingFailed event) {
                Intent commentSendingService = new Intent(context, CommentSendingService.class);
                // If the service is already running, this only delivers another onStartCommand,
                // where Controller.start does nothing while a session is active.
                context.startService(commentSendingService);
            }
        });
    }

    public void tearDown() {
        for(EventSubscriber<?> subscriber : eventSubscribers) {
            eventPublisher.unregisterSubsriber(subscriber);
        }
        // Emptied so that a later tearDown does not unregister these subscribers a second time.
        eventSubscribers.clear();
    }

    private void addEventSubscriber(EventSubscriber<?> subscriber) {
        eventSubscribers.add(subscriber);
        eventPublisher.registerSubscriber(subscriber);
    }
}
