/*
 * Event carrying only the topic id; it holds no loaded links, only which topic succeeded.
 */
package us.calnerio.model.event.active;

import us.calnerio.model.Event;

public class UserLoadTopicLinksSucceeded implements Event {
    public final int topicId;

    public UserLoadTopicLinksSucceeded(int topicId) {
        this.topicId = topicId;
    }
}
