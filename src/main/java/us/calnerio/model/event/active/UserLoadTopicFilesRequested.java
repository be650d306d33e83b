/*
 * Event carrying only the id of the topic whose files are requested, fixed at construction.
 */
package us.calnerio.model.event.active;

import us.calnerio.model.Event;

public class UserLoadTopicFilesRequested implements Event {
    public final int topicId;

    public UserLoadTopicFilesRequested(int topicId) {
        this.topicId = topicId;
    }
}
