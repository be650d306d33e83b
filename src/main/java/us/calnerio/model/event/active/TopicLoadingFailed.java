/*
 * Event carrying only the id of the topic whose loading failed.
 */
package us.calnerio.model.event.active;

import us.calnerio.model.Event;

public class TopicLoadingFailed implements Event {

    public final int topicId;

    public TopicLoadingFailed(int topicId) {
        this.topicId = topicId;
    }
}
