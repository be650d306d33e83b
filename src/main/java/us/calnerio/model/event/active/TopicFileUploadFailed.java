/*
 * Event carrying the upload candidate whose upload failed, so it can be retried or reported.
 */
package us.calnerio.model.event.active;

import us.calnerio.model.Event;
import us.calnerio.model.TopicFileCandidate;

public class TopicFileUploadFailed implements Event {
	public final TopicFileCandidate candidate;

	public TopicFileUploadFailed(TopicFileCandidate candidate) {
		this.candidate = candidate;
	}

}
