/*
 * Mirrors comment events into the local comment repository. setUp subscribes four handlers to the
 * event publisher, each turning one event type into a repository write, and records them so
 * tearDown can unregister them. The repository only sees events published between setUp and
 * tearDown.
 */
package us.calnerio.android.infrastructure.sync;

import java.util.ArrayList;
import java.util.List;

import us.calnerio.model.EventPublisher;
import us.calnerio.model.EventSubscriber;
import us.calnerio.model.event.active.TopicLoadingSucceeded;
import us.calnerio.model.event.passive.CommentDeleted;
import us.calnerio.model.event.passive.CommentPosted;
import us.calnerio.model.event.passive.TopicDeleted;
import us.calnerio.model.repository.CommentRepository;

public class CommentRepositorySync {
	private final CommentRepository commentRepository;
	private final EventPublisher eventPublisher;
	private final List<EventSubscriber<?>> eventSubscribers;
	
	public CommentRepositorySync(CommentRepository commentRepository,
								 EventPublisher eventPublisher) {
		this.commentRepository = commentRepository;
		this.eventPublisher = eventPublisher;
		this.eventSubscribers = new ArrayList<EventSubscriber<?>>();
	}
	
	public void setUp() {
		addEventSubscriber(new EventSubscriber<CommentPosted>() {
			@Override
			public void handleEvent(CommentPosted event) {
				// Stores the single posted comment under the topic it belongs to.
				commentRepository.saveComment(event.comment, event.commentTopicId);
			}
		});
		addEventSubscriber(new EventSubscriber<CommentDeleted>() {
			@Override
			public void handleEvent(CommentDeleted event) {
				commentRepository.deleteComment(event.commentId);
			}
		});
		addEventSubscriber(new EventSubscriber<TopicLoadingSucceeded>() {
			@Override
			public void handleEvent(TopicLoadingSucceeded event) {
				// A loaded topic brings its full comment list, which is saved in one bulk call
				// keyed by the topic id.
				commentRepository.saveComments(event.topic.comments_(), event.topic.id);
			}
		});
		addEventSubscriber(new EventSubscriber<TopicDeleted>() {
			@Override
			public void handleEvent(TopicDeleted event) {
				// Deleting a topic drops all of its stored comments, so none remain without their
				// topic.
				commentRepository.deleteAllComentsOnTopic(event.topicId);
			}
		});
	}
	
	public void tearDown() {
		for (EventSubscriber<?> subscriber : eventSubscribers) {
			eventPublisher.unregisterSubsriber(subscriber);
		}
	}
	
	/**
	 * Recording each subscriber as it is registered lets tearDown reach every subscriber the
	 * publisher was given.
	 */
	private void addEventSubscriber(EventSubscriber<?> subscriber) {
		eventSubscribers.add(subscriber);
		eventPublisher.registerSubscriber(subscriber);
	}
}
