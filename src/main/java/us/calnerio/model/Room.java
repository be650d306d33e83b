package us.calnerio.model;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.ConcurrentModificationException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import us.calnerio.model.event.active.ParticipantAvatarLoadFailed;
import us.calnerio.model.event.active.ParticipantAvatarLoadRequested;
import us.calnerio.model.event.active.ParticipantAvatarLoadSucceeded;
import us.calnerio.model.event.passive.ParticipantAdded;
import us.calnerio.model.event.passive.TopicAdded;
import us.calnerio.model.event.passive.TopicDeleted;

/**
 * A chat room holding topics, participants, string attributes and free-form tags. Equality and
 * hash use only id.
 */
public class Room {
	public static int TYPE_ROOM = 0;
	public static int TYPE_PRIVATE = 1;

	////// ROOM PROPERTIES AND METHODS THAT AS FACADE ////////
	public final int id;
	public String getName() {
		return name;
	}
	public int getLastCommentId() { return lastCommentId; }

	private String name;
	
	private int lastTopicId;
	private int lastCommentId;
	private int cachedUnreadCommentsCount;
	private int companyId;

	// Event management
	private final EventPublisher eventPublisher;

	private boolean containsCallingMessage;

	public int getRoomType() {
		// Reads the roomType attribute as an int; if it is absent or not numeric, Integer.parseInt
		// throws NumberFormatException.
		return Integer.parseInt(this.attributes.get("roomType"));
	}

	public void addTopic(Topic topic, long timestamp) {
		// Topic equality is by id, so a second topic with an existing id is ignored and no
		// TopicAdded event is sent.
		if (!topics.contains(topic)) {
			topics.add(topic);
			TopicAdded event = new TopicAdded(id, topic, timestamp);
			eventPublisher.publish(event);
		}
	}

	public void deleteTopic(int topicId, long timestamp) {
		Topic toRemove = getTopic(topicId);

		// The event below is published even when no topic has this id; removing null from the list
		// changes nothing.
		topics.remove(toRemove);

		TopicDeleted event = new TopicDeleted(id, topicId, timestamp);
		eventPublisher.publish(event);
	}

	public void addParticipant(Participant participant, long timestamp) {
		if (!participants.contains(participant)) {
			participants.add(participant);
			ParticipantAdded event = new ParticipantAdded(id, participant, timestamp);
			eventPublisher.publish(event);
		}
	}

	public Topic getTopic(int topicId) {
		for (Topic topic : topics) {
			if (topic.id == topicId) {
				return topic;
			}
		}

		return null;
	}

	public boolean containsTopic(int topicId) {
		return topics.stream().anyMatch(e -> e.id == topicId);
	}

	public int countUnreadComments() {
		int unreadCommentsCount = 0;

		// Until update() receives a topic list the room counts as cached, and an empty list then
		// falls back to the stored count instead of summing topics.
		if (topicsAreCached && topics.size() == 0) {
			unreadCommentsCount = cachedUnreadCommentsCount;
		} else {
			try {
				for (Topic topic : topics) {
					unreadCommentsCount += topic.countUnreadComments();
				}
			} catch (ConcurrentModificationException e) {
				// If the list changes mid-loop, the sum gathered so far is returned.
				e.printStackTrace();
			}
		}

		return unreadCommentsCount;
	}

	public int getLastTopicId() {
		return lastTopicId;
	}
	
	public void loadParticipantAvatar(final Participant participant, ParticipantAvatarLoadAgent agent) {
		ParticipantAvatarLoadAgent.LoadCallback callback = new ParticipantAvatarLoadAgent.LoadCallback() {
			@Override
			public void onSuccess(File loadedAvatar) {
				participant.setAvatar(loadedAvatar);
				eventPublisher.publish(new ParticipantAvatarLoadSucceeded(participant));
			}

			@Override
			public void onFailure() {
				eventPublisher.publish(new ParticipantAvatarLoadFailed(participant));
			}
		};

		// The request event is published after the agent call, so an agent that calls back
		// synchronously makes the success or failure event arrive first.
		agent.loadAvatar(participant, callback);
		eventPublisher.publish(new ParticipantAvatarLoadRequested(participant));
	}
	
	public void setLastTopicIdAndCommentId(int lastTopicId, int lastCommentId) {
		this.lastTopicId = lastTopicId;
		this.lastCommentId = lastCommentId;
	}

	public boolean containsCallingMessage() {
		return containsCallingMessage;
	}

	////// ROOM PROPERTIES AND METHODS THAT AS DATA AND LOGIC ////////
	private final List<Topic> topics;
	private final List<Participant> participants;
	private final Map<String, String> attributes;
	private final Map<String, Object> tags;
	private boolean topicsAreCached;
	
	public Room(int id, String name, int lastTopicId, int lastCommentId, int cachedUnreadCommentsCount, int companyId,
			EventPublisher eventPublisher) {
		this.id = id;
		this.name = name;
		this.lastTopicId = lastTopicId;
		this.lastCommentId = lastCommentId;
		this.cachedUnreadCommentsCount = cachedUnreadCommentsCount;
		this.companyId = companyId;
		this.eventPublisher = eventPublisher;
		containsCallingMessage = false;

		topics = new ArrayList<>();
		participants = new ArrayList<>();
		attributes = new HashMap<>();
		tags = new HashMap<>();
		topicsAreCached = true;
	}

	/**
	 * Applies only the fields whose IsSet flag is true; unset fields keep their current values.
	 */
	void update(final RoomContent content) {
		if (content.nameIsSet) {
			this.name = content.name;
		}

		if (content.lastTopicIdIsSet) {
			this.lastTopicId = content.lastTopicId;
		}

		if (content.lastCommentIdIsSet) {
			this.lastCommentId = content.lastCommentId;
		}

		if (content.cachedUnreadCommentsCountIsSet) {
			this.cachedUnreadCommentsCount = content.cachedUnreadCommentsCount;
		}

		if (content.companyIdIsSet) {
			this.companyId = content.companyId;
		}

		if (content.topicsIsSet) {
			// Start with every current id and strike out those present in the content; whatever
			// remains is removed below, without a TopicDeleted event.
			Set<Integer> deletedTopicIds = new HashSet<>();
			for (Topic topic : topics) {
				deletedTopicIds.add(topic.id);
			}

			for (TopicContent topicContent: content.topics) {
				Topic existingTopic = getTopic(topicContent.id);

				if (existingTopic != null) {
					deletedTopicIds.remove(existingTopic.id);
					existingTopic.update(topicContent);
				} else {
					// A new topic takes empty strings and a zero unread count for any unset field.
					String title = topicContent.titleIsSet? topicContent.title : "";
					String description = topicContent.descriptionIsSet? topicContent.description : "";
					int unreadCommentsCount = topicContent.unreadCommentsCountIsSet? topicContent.unreadCommentsCount : 0;

					topics.add(new Topic(topicContent.id, title, description, unreadCommentsCount, eventPublisher));
				}
			}

			for (Integer topicId : deletedTopicIds) {
				Topic toRemove = getTopic(topicId);
				if (toRemove != null) {
					topics.remove(toRemove);
				}
			}

			this.topicsAreCached = false;
		} else {
			this.topicsAreCached = true;
		}

		if (content.participantsIsSet) {
			// Participants are only added here, never removed.
			for (Participant participant : content.participants) {
				if (!participants.contains(participant)) {
					participants.add(participant);
				}
			}
		}

		if (content.attributesIsSet) {
			// Merged over existing keys; these keys are not truncated as in putAttribute.
			attributes.putAll(content.attributes);
		}
	}

	void markAsContainsCallingMessage() {
		this.containsCallingMessage = true;
	}

	void clearMarkContainsCallingMessage() {
		this.containsCallingMessage = false;
	}

	public void putAttribute(String key, String value) {
		String truncatedKey = key;

		// Keys longer than 128 characters are stored as their first 128, so lookups must use the
		// shortened key.
		if (key.length() > 128) {
			truncatedKey = key.substring(0, 128);
		}

		attributes.put(truncatedKey, value);
	}

	public boolean hasAttribute(String key) {
		return attributes.containsKey(key);
	}

	public String getAttribute(String key) {
		return attributes.get(key);
	}

	public boolean hasTag(String key) {
		return tags.containsKey(key);
	}

	public Object getTag(String key) {
		return tags.get(key);
	}

	public void putTag(String key, Object value) {
		tags.put(key, value);
	}

	public void removeTag(String key) {
		tags.remove(key);
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Uses only id, matching equals; for id 5 the hash is 31 * 1 + 5 = 36.
		result = prime * result + id;
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		Room other = (Room) obj;
		if (id != other.id)
			return false;
		return true;
	}

	public void insertTopic_(Topic topic) {
		if (!this.topics.contains(topic)) {
			this.topics.add(topic);
		}
	}

	public void insertParticipant_(Participant participant) {
		if (!this.participants.contains(participant)) {
			this.participants.add(participant);
		}
	}

	/**
	 * Returns the live list; changes made through it bypass events and duplicate checks.
	 */
	public List<Topic> topics_() {
		return topics;
	}

	public int lastActiveTopicId_() {
		return lastTopicId;
	}

	public int lastCommentId_() {
		return lastCommentId;
	}

	public int getCompanyId() {
		return companyId;
	}

	public List<Participant> participants_() {
		return participants;
	}

	public Map<String, String> attributes_() {
		return Collections.unmodifiableMap(attributes);
	}

	public RoomContent toRoomContent() {
		List<TopicContent> topicContents = new ArrayList<>();

		// Converts from a copy so changes to topics during the loop do not affect iteration.
		List<Topic> cloned = new ArrayList<>(topics);
		for (Topic topic : cloned) {
			topicContents.add(topic.toTopicContent());
		}

		RoomContent result = new RoomContent(id);

		result.setName(name);
		result.setLastTopicId(lastTopicId);
		result.setLastCommentId(lastCommentId);
		result.setCachedUnreadCommentsCount(cachedUnreadCommentsCount);
		result.setCompanyId(companyId);
		result.setTopics(topicContents);
		// Participants and attributes are handed over as the room's own collections, not copies.
		result.setParticipants(participants);
		result.setAttributes(attributes);

		return result;
	}
}
