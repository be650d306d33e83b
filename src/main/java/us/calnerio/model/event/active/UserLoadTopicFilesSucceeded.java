/*
 * Event carrying only the topic id; it holds no loaded files, only which topic succeeded.
 */
package us.calnerio.model.event.active;

import us.calnerio.model.Event;

public class UserLoadTopicFilesSucceeded implements Event {
    public final int topicId;

    public UserLoadTopicFilesSucceeded(int topicId) {
        this.topicId = topicId;
    }
}
