/*
 * Event carrying only the id of the topic whose links are requested, fixed at construction.
 */
package us.calnerio.model.event.active;

import us.calnerio.model.Event;

public class UserLoadTopicLinksRequested implements Event {
    public final int topicId;

    public UserLoadTopicLinksRequested(int topicId) {
        this.topicId = topicId;
    }
}
