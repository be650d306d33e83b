/*
 * Event for a finished upload. It carries the candidate that was sent, the URL returned for it and
 * the TopicFile built as the result, so handlers can match the outcome back to the request.
 */
package us.calnerio.model.event.active;

import java.net.URL;

import us.calnerio.model.Event;
import us.calnerio.model.TopicFile;
import us.calnerio.model.TopicFileCandidate;

public class TopicFileUploadSucceeded implements Event {
	public final TopicFileCandidate candidate;
	public final URL url;
	public final TopicFile result;

	public TopicFileUploadSucceeded(TopicFileCandidate candidate, URL url, TopicFile result) {
		this.candidate = candidate;
		this.url = url;
		this.result = result;
	}

}
