/*
 * Event carrying only the id of a topic that was marked as read.
 */
package us.calnerio.model.event.active;

import us.calnerio.model.Event;

public class TopicMarkingAsReadSucceeded implements Event {
    public final int topicId;

    public TopicMarkingAsReadSucceeded(int topicId) {

        this.topicId = topicId;
    }
}
