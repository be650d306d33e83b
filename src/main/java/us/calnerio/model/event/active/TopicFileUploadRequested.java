/*
 * Event asking to upload a candidate file. It carries a comment tied to the pending upload
 * alongside the candidate, so both travel in one event.
 */
package us.calnerio.model.event.active;

import us.calnerio.model.Comment;
import us.calnerio.model.Event;
import us.calnerio.model.TopicFileCandidate;

public class TopicFileUploadRequested implements Event {
	public final TopicFileCandidate candidate;
	public final Comment pendingUploadComment;

	public TopicFileUploadRequested(TopicFileCandidate candidate, Comment pendingUploadComment) {
		this.candidate = candidate;
		this.pendingUploadComment = pendingUploadComment;
	}

}
