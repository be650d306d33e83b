/*
 * Event carrying only the id of a topic to be marked as read.
 */
package us.calnerio.model.event.active;

import us.calnerio.model.Event;

public class TopicMarkingAsReadRequested implements Event {
    public final int topicId;

    public TopicMarkingAsReadRequested(int topicId) {

        this.topicId = topicId;
    }
}
