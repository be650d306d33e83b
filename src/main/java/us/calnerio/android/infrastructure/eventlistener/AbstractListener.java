/*
 * Turns raw realtime events into calls on the user's model. A subclass hands each event name and
 * JSON payload to one of three dispatchers, and a name table picks the handler. The handler parses
 * the payload on the calling thread and passes the resulting model change to the executor as a
 * Runnable, so user, room and topic updates run wherever that executor runs them. A JSON or date
 * parse failure is printed and that event is dropped. The channel-to-room map and the connection
 * callbacks are shared state, filled through the listener interface.
 */
package us.calnerio.android.infrastructure.eventlistener;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.Executor;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import us.calnerio.model.Comment;
import us.calnerio.model.EventPublisher;
import us.calnerio.model.Participant;
import us.calnerio.model.Room;
import us.calnerio.model.RoomContent;
import us.calnerio.model.Topic;
import us.calnerio.model.TopicContent;
import us.calnerio.model.User;

abstract class AbstractListener implements PeldavikListener {

	private static enum RoomEvent {
		COMMENT_POSTED,
		COMMENT_DELETED,
		TOPIC_CREATED,
		TOPIC_DELETED,
		PARTICIPANT_JOINED;
	}
	
	private static enum UserEvent {
		ROOM_JOINED,
		ROOM_DELETED,
		TOPIC_READ,
		INCOMING_COMMENT;
	}
	
	private static enum TokenEvent {
		BEING_CALLED;
	}
	
	/**
	 * Maps each wire event name to a room event; its key set is also the list of names a room
	 * channel subscription binds, so an entry here both subscribes a name and routes it.
	 */
	protected static final Map<String, RoomEvent> ROOM_EVENTS;
	
	protected static final Map<String, UserEvent> USER_EVENTS;
	
	protected static final Map<String, TokenEvent> TOKEN_EVENTS;
	
	static {
		// Names are matched exactly and case-sensitively, so mixed forms such as deleteTopic and
		// newPeople must match the incoming spelling.
		ROOM_EVENTS = new HashMap<String, RoomEvent>();
		ROOM_EVENTS.put("postcomment", RoomEvent.COMMENT_POSTED);
		ROOM_EVENTS.put("delete", RoomEvent.COMMENT_DELETED);
		ROOM_EVENTS.put("newtopic", RoomEvent.TOPIC_CREATED);
		ROOM_EVENTS.put("deleteTopic", RoomEvent.TOPIC_DELETED);
		ROOM_EVENTS.put("newPeople", RoomEvent.PARTICIPANT_JOINED);
		
		USER_EVENTS = new HashMap<String, UserEvent>();
		USER_EVENTS.put("newRoom", UserEvent.ROOM_JOINED);
		USER_EVENTS.put("deleteRoom", UserEvent.ROOM_DELETED);
		USER_EVENTS.put("clearNotifTopic", UserEvent.TOPIC_READ);
		USER_EVENTS.put("newmessage", UserEvent.INCOMING_COMMENT);
		
		TOKEN_EVENTS = new HashMap<String, TokenEvent>();
		TOKEN_EVENTS.put("callnewmessage", TokenEvent.BEING_CALLED);
	}
	
	private final User user;
	
	private final EventPublisher eventPublisher;
	
	/**
	 * Filled by addRoomMapping. Only topic deletion and participant joining read it, because their
	 * payloads carry no room id.
	 */
	private final Map<String, Integer> channelRoomMap;
	
	/**
	 * Keyed by identity hash, so registering the same instance twice keeps one entry and
	 * unregistering needs that same instance. The concurrent map lets the connection thread
	 * iterate while other threads register.
	 */
	private final Map<Integer, ConnectionCallback> connectionCallbacks;
	
	private final Executor executor;
	
	protected AbstractListener(User u, EventPublisher e, Executor executor) {
		this.user = u;
		this.eventPublisher = e;
		channelRoomMap = new HashMap<String, Integer>();
		connectionCallbacks = new ConcurrentSkipListMap<Integer, ConnectionCallback>();
		this.executor = executor;
	}
	
	@Override
	public void addRoomMapping(String channelCode, int roomId) {
		channelRoomMap.put(channelCode, roomId);
		
	}
	
	@Override
	public void registerConnectionCallback(ConnectionCallback callback) {
		connectionCallbacks.put(System.identityHashCode(callback), callback);
	}
	
	@Override
	public void unregisterConnectionCallback(ConnectionCallback callback) {
		connectionCallbacks.remove(System.identityHashCode(callback));
	}
	
	/**
	 * Passes the channel on because the deletion and joining handlers need it to find the room.
	 */
	void processRoomEvent(String channel, String event, String data) {
		RoomEvent re = ROOM_EVENTS.get(event);
		
		switch (re) {
		case COMMENT_POSTED:
			processCommentPostingData(channel, data);
			break;
		case COMMENT_DELETED:
			processCommentDeletionData(channel, data);
			break;
		case TOPIC_CREATED:
			processTopicCreationData(channel, data);
			break;
		case TOPIC_DELETED:
			processTopicDeletionData(channel, data);
			break;
		case PARTICIPANT_JOINED:
			processParticipantJoiningData(channel, data);
			break;
		default:
			throw new RuntimeException("Unknown room event encountered: " + event);
		}
	}
	
	void processUserEvent(String event, String data) {
		UserEvent ue = USER_EVENTS.get(event);
		
		switch (ue) {
		case ROOM_JOINED:
			processRoomJoiningData(data);
			break;
		case ROOM_DELETED:
			processRoomDeletionData(data);
			break;
		case TOPIC_READ:
			processTopicReadData(data);
			break;
		case INCOMING_COMMENT:
			processUserReceivingComment(data);
			break;
		default:
			throw new RuntimeException("Unknown user event encountered: " + event);
		}
	}
	
	void processTokenEvent(String event, String data) {
		TokenEvent te = TOKEN_EVENTS.get(event);
		
		switch (te) {
		case BEING_CALLED:
			processBeingCalledData(data);
			break;
		default:
			throw new RuntimeException("Unknown token event encountered: " + event);
		}
	}
	
	/**
	 * Live view iterated in key order; its iterator is weakly consistent, so callbacks added or
	 * removed during a notification loop may or may not be seen.
	 */
	protected Collection<ConnectionCallback> getConnectionCallbacks() {
		return connectionCallbacks.values();
	}
	
	private void processCommentPostingData(String channel, String data) {
		try {
			JSONObject dataJ = new JSONObject(data);
			
			final int commentId = dataJ.getInt("comment_id");
			final int topicId = dataJ.getInt("topic_id");
			final String commentMessage = dataJ.getString("comment");
			final String commenter = dataJ.getString("username");
			final String senderEmail = dataJ.getString("username_real");
			String postedDateString = dataJ.getString("created_at");
			final String uniqueId = dataJ.getString("unique_id");
			final String avatar = dataJ.getJSONObject("username_avatar").getJSONObject("avatar").getString("url");
			// A value of the form yyyy-MM-ddTHH:mm:ssZ becomes yyyy-MM-dd HH:mm:ss with a trailing
			// space. parse reads from the start and ignores trailing text, so that space, and any
			// fractional seconds before it, are skipped. With the Z dropped, the time is read in
			// the device's default zone.
			if (postedDateString.contains("T") && postedDateString.contains("Z")) {
				postedDateString = postedDateString.replace('T', ' ');
				postedDateString = postedDateString.replace('Z', ' ');
			}
			Date postedDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).parse(postedDateString);
			final long timestamp = dataJ.getLong("timestamp");
			
			// The comment counts as the user's own only when the payload's real email equals the
			// user's address exactly.
			final boolean isSentByCurrentUser = user.emailAddress().equals(senderEmail);

			final Comment c = new Comment(
					commentId, 
					commenter, 
					senderEmail, 
					commentMessage, 
					postedDate, 
					isSentByCurrentUser,
					uniqueId
				);
			// The avatar URL is read from username_avatar.avatar.url; if any level is missing,
			// JSONException is raised and the whole comment is dropped.
			c.putAttribute("avatar", avatar);
			
			// Only the model update runs on the executor; everything before it, parsing included,
			// runs on the thread that delivered the event.
			executor.execute(new Runnable() {
				@Override
				public void run() {
					user.receiveCommentPosting(topicId, c, timestamp);					
				}
			});
			
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (ParseException e) {
			e.printStackTrace();
		}
		
	}
	
	/**
	 * Needs only comment_id, topic_id and timestamp; the channel is not used.
	 */
	private void processCommentDeletionData(String channel, String data) {
		try {
			JSONObject dataJ = new JSONObject(data);
			
			final int commentId = dataJ.getInt("comment_id");
			final int topicId = dataJ.getInt("topic_id");
			final long timestamp = dataJ.getLong("timestamp");
			
			executor.execute(new Runnable() {
				@Override
				public void run() {
					user.receiveCommentDeletion(topicId, commentId, timestamp);					
				}
			});
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	private void processTopicCreationData(String channel, String data) {
		try {
			JSONObject dataJ = new JSONObject(data);
			
			final int topicId = dataJ.getInt("topic_id");
			String topicTitle = dataJ.getString("title");
			String topicDescription = dataJ.getString("description");
			// Unlike deletion, creation takes the room id from the payload rather than from the
			// channel map. If the user has no such room, the event is ignored.
			int roomId = dataJ.getInt("room_id");
			final long timestamp = dataJ.getLong("timestamp");
			
			final Room room = user.getRoom(roomId);
			if (room != null) {
				// A new topic gets 0 as its fourth constructor argument and shares this listener's
				// event publisher.
				final Topic topic = new Topic(topicId, 
						topicTitle, 
						topicDescription, 
						0, 
						eventPublisher
				);
				executor.execute(new Runnable() {
					@Override
					public void run() {
						room.addTopic(topic, timestamp);					
					}
				});
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	private void processTopicDeletionData(String channel, String data) {
		try {
			JSONObject dataJ = new JSONObject(data);
			
			final int topicId = dataJ.getInt("topic_id");
			final long timestamp = dataJ.getLong("timestamp");
			// The room id comes from the map filled by addRoomMapping, so a room channel must be
			// mapped before its deletion events arrive.
			final int roomId = channelRoomMap.get(channel);
			
			final Room room = user.getRoom(roomId);
			if (room != null) {
				executor.execute(new Runnable() {
					@Override
					public void run() {
						room.deleteTopic(topicId, timestamp);					
					}
				});
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	private void processParticipantJoiningData(String channel, String data) {
		try {
			JSONObject dataJ = new JSONObject(data);
			
			String userEmail = dataJ.getString("email");
			String userName = dataJ.getString("username");
			String userAvatarUrl = dataJ.getString("avatar");
			final long timestamp = dataJ.getLong("timestamp");
			boolean isRegistered;
			// isNull is true both for an explicit JSON null and for a missing key, so either case
			// counts as not registered.
			if (dataJ.isNull("is_registered")) {
				isRegistered = false; 
			} else {
				isRegistered = dataJ.getBoolean("is_registered");
			}
			int roomId = channelRoomMap.get(channel);
			
			final Room room = user.getRoom(roomId);
			if (room != null) {
				final Participant rp = new Participant(userName, userEmail, userAvatarUrl, isRegistered);
				executor.execute(new Runnable() {
					@Override
					public void run() {
						room.addParticipant(rp, timestamp);					
					}
				});
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	private void processTopicReadData(String data) {
		try {
			JSONObject dataJ = new JSONObject(data);
			
			final int roomId = dataJ.getInt("room_id");
			final int topicId = dataJ.getInt("topic_id");
			
			executor.execute(new Runnable() {
				@Override
				public void run() {
					// No timestamp is read from this payload; 0 is passed instead.
					user.receiveTopicMarkedAsRead(roomId, topicId, 0L);
				}
			});
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	private void processRoomJoiningData(String data) {
		try {
			JSONObject dataJ = new JSONObject(data);
			
			final int roomId = dataJ.getInt("id");
			String roomName = dataJ.getString("name");
			// last_topic_id is required and throws if absent. By contrast, last_comment_id falls
			// back to 0, the topic title to an empty string and the timestamp to the current time.
			int lastTopicId = dataJ.getInt("last_topic_id");
			String lastTopicTitle = dataJ.optString("last_topic_title", "");
			int lastCommentId = dataJ.optInt("last_comment_id", 0);
			int lastCommentCount = 0; // TODO this information isn't provided by data
			final long timestamp = dataJ.optLong("timestamp", System.currentTimeMillis());
			
			final RoomContent newRoomContent = new RoomContent(roomId); 
			newRoomContent.setName(roomName);
			newRoomContent.setLastTopicId(lastTopicId);
			newRoomContent.setLastCommentId(lastCommentId);
			newRoomContent.setCachedUnreadCommentsCount(lastCommentCount);
			Map<String, String> attributes = new HashMap<String, String>();
			// code_en is required; without it the room is not added. optString without a default
			// gives an empty string for a missing message or secret code.
			attributes.put("channelCode", dataJ.getString("code_en"));
			attributes.put("lastActiveTopic", lastTopicTitle);
			attributes.put("lastCommentMessage", dataJ.optString("last_message"));
			attributes.put("urlSecretCode", dataJ.optString("url_secret_code"));
			newRoomContent.setAttributes(attributes);
			if (dataJ.has("topics")) {
				List<TopicContent> topicContents = new ArrayList<TopicContent>();
				JSONArray arrTopics = dataJ.getJSONArray("topics");
				for (int i = 0; i < arrTopics.length(); ++i) {
					// Each topic is a positional array: index 0 id, 1 title, 2 description, 4
					// unread count, and index 3 is not read. For example, an entry with 7 at index
					// 0 and 3 at index 4 gives topic 7 with 3 unread comments.
					JSONArray topicJ = arrTopics.getJSONArray(i);
					TopicContent tc = new TopicContent(topicJ.getInt(0));
					tc.setTitle(topicJ.getString(1));
					tc.setDescription(topicJ.getString(2));
					tc.setUnreadCommentsCount(topicJ.getInt(4));
					
					topicContents.add(tc);
				}
				newRoomContent.setTopics(topicContents);
			}
			
			
			// The room content is fully built before it is handed over, so the task receives a
			// finished object.
			executor.execute(new Runnable() {
				@Override
				public void run() {
					user.addRoom(newRoomContent, timestamp);				
				}
			});

			
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	private void processRoomDeletionData(String data) {
		try {
			JSONObject dataJ = new JSONObject(data);
			
			final int roomId = dataJ.getInt("room_id");
			// A missing timestamp defaults to the time this handler runs.
			final long timestamp = dataJ.optLong("timestamp", System.currentTimeMillis());
			
			executor.execute(new Runnable() {
				@Override
				public void run() {
					user.deleteRoom(roomId, timestamp);
				}
			});
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	private void processUserReceivingComment(String data) {
		try {
			JSONObject dataJ = new JSONObject(data);
			
			// -1 marks a missing id. The load is scheduled only when both ids are present, so a
			// payload with a room but no topic does nothing.
			final int roomId = dataJ.optInt("room_id", -1);
			final int topicId = dataJ.optInt("topic_id", -1);
			
			if (roomId != -1 && topicId != -1) {
				executor.execute(new Runnable() {
					@Override
					public void run() {
						user.loadRoomAndTopic(roomId, topicId);	
					}
				});
			}
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	private void processBeingCalledData(String data) {
		try {
			JSONObject dataJ = new JSONObject(data);
			
			// Same rule as for incoming comments: both ids must be present before the user is
			// marked as called.
			final int roomId = dataJ.optInt("room_id", -1);
			final int topicId = dataJ.optInt("topic_id", -1);
			
			if (roomId != -1 && topicId != -1) {
				executor.execute(new Runnable() {
					@Override
					public void run() {
						user.markBeingCalled(roomId, topicId);
						
					}
				});
			}
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
}
