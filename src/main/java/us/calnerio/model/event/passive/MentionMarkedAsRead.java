package us.calnerio.model.event.passive;

import us.calnerio.model.Event;

// Passive Events
public class MentionMarkedAsRead implements Event {
}
