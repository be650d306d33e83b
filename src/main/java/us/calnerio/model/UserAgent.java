package us.calnerio.model;

import java.io.File;
import java.util.List;

/**
 * Remote operations for the signed-in user. Every call is asynchronous and reports through its
 * callback with either success or failure.
 */
public interface UserAgent {

	public void loadStatusPendingApproval(UserRequestResponse<Boolean> callback);
	
	public void checkAboutMe(UserRequestResponse<Participant> callback);

	public void loadCompanies(UserRequestResponse<List<CompanyContent>> callback);

	public void loadContactCompany(int companyId, UserRequestResponse<List<Participant>> callback);

	/**
	 * The offset pages through the rooms, and the event publisher is passed along to the
	 * implementation.
	 */
	public void loadRooms(int offset, EventPublisher eventPublisher, UserRequestResponse<List<RoomContent>> callback);

	public void loadRoom(int roomId, EventPublisher eventPublisher, UserRequestResponse<RoomContent> callback);

	/**
	 * Loads a room by way of a mention, also given the topic and comment the mention points to.
	 */
	public void loadRoomFromMention(
		int roomId, int topicId, int commentId, EventPublisher eventPublisher, UserRequestResponse<RoomContent> callback);

	/**
	 * Loads up to count comments of a topic, relative to the comment with latestCommentId.
	 */
	public void loadComments(int topicId, int latestCommentId, int count, UserRequestResponse<List<Comment>> callback);

	public void markTopicAsRead(int topicId, UserRequestResponse<Void> callback);

	public void postComment(CommentCandidate commentCandidate, UserRequestResponse<Void> callback);

	public void deleteComment(int commentId, UserRequestResponse<Void> callback);

	public void deleteTopic(int topicId, UserRequestResponse <Void> callback);

	public void createRoom(RoomCandidate roomCandidate, EventPublisher eventPublisher, UserRequestResponse<RoomContent> callback);

	public void createTopic(TopicCandidate topicCandidate, UserRequestResponse<Void> callback);

	public void inviteOther(int roomId, String email, UserRequestResponse<Participant> callback);
	
	public void loadParticipants(int roomId, UserRequestResponse<RoomContent> callback);

	public void joinRoom(String code, UserRequestResponse<RoomContent> callback);

	public void unfollowRoom(int roomId, UserRequestResponse<Void> callback);

	public void changeUsername(String username, UserRequestResponse<String> callback);

	public void changeAvatar(File avatarFile, UserRequestResponse<Void> callback);

	public void changeRoomAvatar(String codeUrlAvatar, int roomId, UserRequestResponse<Void> callback);

	public void changePassword(String passwordOld, String passwordNew, UserRequestResponse<Void> callback);

	public void createPrivateChat(RoomCandidate roomCandidate, String email, EventPublisher eventPublisher, UserRequestResponse<RoomContent> callback);

	/**
	 * Results come back as a TopicContent in which only the fields whose set flags are raised were
	 * filled in.
	 */
	public void loadTopic(int topicId, int topicContentId, UserRequestResponse<TopicContent> callback);

	/**
	 * Fills only the links part of the returned TopicContent.
	 */
	public void loadTopicLinks(int topicId, UserRequestResponse<TopicContent> callback);

	/**
	 * Fills only the files part of the returned TopicContent.
	 */
	public void loadTopicFiles(int topicId, UserRequestResponse<TopicContent> callback);
	
	public void updateLatestActive(int topicId, int commentId, UserRequestResponse<Void> callback);
	
	/**
	 * The offset pages through the mentions.
	 */
	public void loadMentionedComments(int offset, final UserRequestResponse<List<MentionContent>> callback);
}
