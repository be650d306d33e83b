/*
 * Event carrying only the id of a topic whose loading is requested.
 */
package us.calnerio.model.event.active;

import us.calnerio.model.Event;

public class TopicLoadingRequested implements Event {

    public final int topicId;

    public TopicLoadingRequested(int topicId) {
        this.topicId = topicId;
    }
}
