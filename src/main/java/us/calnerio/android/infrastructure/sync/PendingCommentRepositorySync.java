/*
 * Keeps the pending-comment repository in step with posting events. Each requested comment is
 * stored as pending and is removed by its uniqueId once a CommentPostingReceived event names it.
 * Comments still stored are what CommentSendingService resends. setUp registers both subscribers,
 * and tearDown unregisters them.
 */
package us.calnerio.android.infrastructure.sync;

import java.util.ArrayList;
import java.util.List;

import us.calnerio.model.CommentCandidate;
import us.calnerio.model.EventPublisher;
import us.calnerio.model.EventSubscriber;
import us.calnerio.model.event.active.CommentPostingReceived;
import us.calnerio.model.event.active.CommentPostingRequested;
import us.calnerio.model.repository.PendingCommentRepository;

public class PendingCommentRepositorySync {
    private final PendingCommentRepository pendingCommentRepository;
    private final EventPublisher eventPublisher;
    private final List<EventSubscriber<?>> eventSubscribers;

    public PendingCommentRepositorySync(PendingCommentRepository pendingCommentRepository, EventPublisher eventPublisher) {
        this.pendingCommentRepository = pendingCommentRepository;
        this.eventPublisher = eventPublisher;
        this.eventSubscribers = new ArrayList<EventSubscriber<?>>();
    }

    public void setUp() {
        addEventSubscriber(new EventSubscriber<CommentPostingRequested>() {
            @Override
            public void handleEvent(CommentPostingRequested event) {
                CommentCandidate pendingComment = event.commentCandidate;
                // Saved at request time, before any network result, so the comment stays stored if
                // the send fails.
                pendingCommentRepository.savePendingComment(pendingComment);
            }
        });

        addEventSubscriber(new EventSubscriber<CommentPostingReceived>() {
            @Override
            public void handleEvent(CommentPostingReceived event) {
                // Removed by uniqueId, the same key CommentSendingService uses when it deletes a
                // comment after a successful resend.
                pendingCommentRepository.deletePendingComment(event.receivedComment.uniqueId);
            }
        });
    }


    public void tearDown() {
        for (EventSubscriber<?> subscriber : eventSubscribers) {
            eventPublisher.unregisterSubsriber(subscriber);
        }
    }

    /**
     * Recording each subscriber before registering it lets tearDown unregister every one.
     */
    private void addEventSubscriber(EventSubscriber<?> eventSubscriber) {
        eventSubscribers.add(eventSubscriber);
        eventPublisher.registerSubscriber(eventSubscriber);
    }

}
