package us.calnerio.model;

import java.util.List;
import java.util.Map;

/**
 * Partial room state: each setter also raises its IsSet flag, and Room.update applies only flagged
 * fields, so an unset field leaves the room's value unchanged.
 */
public class RoomContent {
	public final int id;

	public String name;
	public int lastTopicId;
	public int lastCommentId;
	public int cachedUnreadCommentsCount;
	public int companyId;
	
	public List<TopicContent> topics;
	public List<Participant> participants;
	public Map<String, String> attributes;

	// isSet Flag um herauszufinden ob der Wert der gesetzt, absichtlich gelöscht oder gar nicht gesetzt wurde (null)
	public boolean nameIsSet = false;
	public boolean lastTopicIdIsSet = false;
	public boolean lastCommentIdIsSet = false;
	public boolean cachedUnreadCommentsCountIsSet = false;
	public boolean companyIdIsSet = false;
	public boolean topicsIsSet = false;
	public boolean participantsIsSet = false;
	public boolean attributesIsSet = false;

	public RoomContent(int id) {
		this.id = id;
	}

	public void setName(String name) {
		this.name = name;
		nameIsSet = true;
	}

	public void setLastTopicId(int lastTopicId) {
		this.lastTopicId = lastTopicId;
		lastTopicIdIsSet = true;
	}

	public void setLastCommentId(int lastCommentId) {
		this.lastCommentId = lastCommentId;
		lastCommentIdIsSet = true;
	}

	public void setCachedUnreadCommentsCount(int cachedUnreadCommentsCount) {
		this.cachedUnreadCommentsCount = cachedUnreadCommentsCount;
		cachedUnreadCommentsCountIsSet = true;
	}

	public void setCompanyId(int companyId) {
		this.companyId = companyId;
		companyIdIsSet = true;
	}

	/**
	 * Stores the given list itself; later changes to it show through this object.
	 */
	public void setTopics(List<TopicContent> topics) {
		this.topics = topics;
		topicsIsSet = true;
	}

	public void setParticipants(List<Participant> participants) {
		this.participants = participants;
		participantsIsSet = true;
	}

	public void setAttributes(Map<String, String> attributes) {
		this.attributes = attributes;
		attributesIsSet = true;
	}
}
