/*
 * Event carrying only the id of the topic whose mark-as-read failed.
 */
package us.calnerio.model.event.active;

import us.calnerio.model.Event;

public class TopicMarkingAsReadFailed implements Event {
    public final int topicId;

    public TopicMarkingAsReadFailed(int topicId) {

        this.topicId = topicId;
    }
}
