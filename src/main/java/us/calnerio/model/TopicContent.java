/*
 * Holds a topic's data as a partial record. The id is fixed at construction, and every other field
 * has a boolean flag that its setter raises, so a consumer can tell a field that was supplied,
 * even as null or zero, from one never filled. The fields are public and can also be written
 * directly, which leaves the flag unchanged, so only the setters keep a value and its flag in
 * step.
 */
package us.calnerio.model;

import java.util.List;
import java.util.Map;

public class TopicContent {
	public final int id;
	public String title;
	public String description;
	public int unreadCommentsCount;
	public Comment firstUnreadComment;
	public List<Comment> comments;
	public List<TopicFile> files;
	public List<TopicLink> links;

	public Map<String, String> attributes;

	/**
	 * Each flag starts false and only its setter turns it true; nothing here resets one, so once
	 * set it stays set.
	 */
	public boolean titleIsSet = false;
	public boolean descriptionIsSet = false;
	public boolean unreadCommentsCountIsSet = false;
	public boolean firstUnreadCommentIsSet = false;
	public boolean commentsIsSet = false;
	public boolean filesIsSet = false;
	public boolean linksIsSet = false;
	public boolean attributesIsSet = false;

	public TopicContent(int id) {
		this.id = id;
	}

	public void setTitle(String title) {
		this.title = title;
		titleIsSet = true;
	}

	public void setDescription(String description) {
		this.description = description;
		descriptionIsSet = true;
	}

	public void setUnreadCommentsCount(int unreadCommentsCount) {
		this.unreadCommentsCount = unreadCommentsCount;
		unreadCommentsCountIsSet = true;
	}

	public void setFirstUnreadComment(Comment firstUnreadComment) {
		this.firstUnreadComment = firstUnreadComment;
		firstUnreadCommentIsSet = true;
	}

	public void setComments(List<Comment> comments) {
		this.comments = comments;
		commentsIsSet = true;
	}

	public void setFiles(List<TopicFile> files) {
		this.files = files;
		filesIsSet = true;
	}

	public void setLinks(List<TopicLink> links) {
		this.links = links;
		linksIsSet = true;
	}

	public void setAttributes(Map<String, String> attributes) {
		this.attributes = attributes;
		attributesIsSet = true;
	}


}
