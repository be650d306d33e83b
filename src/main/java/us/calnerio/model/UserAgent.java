/*
 * Declares the client's requests to the server. Each method takes its arguments plus a
 * UserRequestResponse, and returns nothing, so the caller learns the outcome only through that
 * callback's onSuccess or onFailure. Calls that load or create rooms also take an EventPublisher,
 * which is handed to the implementation. Requests that yield no data use Void as the result type.
 */
package us.calnerio.model;

import java.io.File;
import java.util.List;

public interface UserAgent {

	/**
	 * The answer comes back as a Boolean through the callback.
	 */
	public void loadStatusPendingApproval(UserRequestResponse<Boolean> callback);
	
	public void checkAboutMe(UserRequestResponse<Participant> callback);

	public void loadCompanies(UserRequestResponse<List<CompanyContent>> callback);

	public void loadContactCompany(int companyId, UserRequestResponse<List<Participant>> callback);

	/**
	 * Lists the rooms of the given company, and the event publisher is passed along to the
	 * implementation.
	 */
	public void loadRooms(int activeCompanyId, EventPublisher eventPublisher, UserRequestResponse<List<RoomContent>> callback);

	public void loadRoom(int roomId, EventPublisher eventPublisher, UserRequestResponse<RoomContent> callback);

	/**
	 * Loads a room by way of a mention, also given the mention and the topic it points to.
	 */
	public void loadRoomFromMention(
		int mentionId, int roomId, int topicId, EventPublisher eventPublisher, UserRequestResponse<RoomContent> callback);

	/**
	 * Loads comments of a topic, relative to the comment with markerCommentId.
	 */
	public void loadComments(int mentionId, int topicId, int markerCommentId, UserRequestResponse<List<Comment>> callback);

	public void markTopicAsRead(int topicId, UserRequestResponse<Void> callback);

	public void postComment(CommentCandidate commentCandidate, UserRequestResponse<Void> callback);

	public void deleteComment(int commentId, UserRequestResponse<Void> callback);

	public void deleteTopic(int topicId, UserRequestResponse <Void> callback);

	public void createRoom(RoomCandidate roomCandidate, EventPublisher eventPublisher, UserRequestResponse<RoomContent> callback);

	public void createTopic(TopicCandidate topicCandidate, UserRequestResponse<Void> callback);

	/**
	 * Invites by email address into the given room; the answer is a Participant.
	 */
	public void inviteOther(int roomId, String email, UserRequestResponse<Participant> callback);
	
	/**
	 * The result arrives as a whole RoomContent, not as a list of participants.
	 */
	public void loadParticipants(int roomId, UserRequestResponse<RoomContent> callback);

	/**
	 * Joins by a code string rather than by room id, and answers with the joined room's content.
	 */
	public void joinRoom(String code, UserRequestResponse<RoomContent> callback);

	public void unfollowRoom(int roomId, UserRequestResponse<Void> callback);

	public void changeUsername(String username, UserRequestResponse<String> callback);

	public void changeAvatar(File avatarFile, UserRequestResponse<Void> callback);

	/**
	 * Takes a string for the avatar, unlike changeAvatar, which takes a local File.
	 */
	public void changeRoomAvatar(String codeUrlAvatar, int roomId, UserRequestResponse<Void> callback);

	public void changePassword(String passwordOld, String passwordNew, UserRequestResponse<Void> callback);

	/**
	 * Takes both a room candidate and an email address, and answers with the content of the
	 * created room.
	 */
	public void createPrivateChat(RoomCandidate roomCandidate, String email, EventPublisher eventPublisher, UserRequestResponse<RoomContent> callback);

	/**
	 * loadTopic, loadTopicLinks and loadTopicFiles all answer with a TopicContent, whose IsSet
	 * flags show which fields were filled through its setters.
	 */
	public void loadTopic(int mentionId, int topicId, UserRequestResponse<TopicContent> callback);

	public void loadTopicLinks(int topicId, UserRequestResponse<TopicContent> callback);

	public void loadTopicFiles(int topicId, UserRequestResponse<TopicContent> callback);
	
	public void updateLatestActive(int roomId, int topicId, UserRequestResponse<Void> callback);
	
	/**
	 * Lists the mentions in the given company.
	 */
	public void loadMentionedComments(int activeCompanyId, final UserRequestResponse<List<MentionContent>> callback);
}
