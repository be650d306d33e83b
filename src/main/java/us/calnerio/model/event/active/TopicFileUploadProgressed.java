/*
 * Event reporting an upload candidate's progress as a percentage, so the sender can match progress
 * to its request; nothing here checks the value's range.
 */
package us.calnerio.model.event.active;

import us.calnerio.model.Event;
import us.calnerio.model.TopicFileCandidate;

public class TopicFileUploadProgressed implements Event {
	public final TopicFileCandidate candidate;
	public final int percentage;

	public TopicFileUploadProgressed(TopicFileCandidate candidate, int percentage) {
		this.candidate = candidate;
		this.percentage = percentage;
	}

}
