/*
 * Keeps one user's client-side state (rooms, private rooms, mentions, companies, participants, and
 * the selected room and topic) and turns user actions and pushed changes into UserAgent requests
 * and EventPublisher events. The usual action hands a request to the agent with a
 * UserRequestResponse callback, publishes a Requested event, and in the callback updates the local
 * lists and publishes a Succeeded or Failed event. The receive methods apply changes pushed from
 * elsewhere to the same lists, and the rooms list is re-sorted by roomComparator after loads and
 * new comments. selectRoom must set a room before selectTopic, which falls back to that room's
 * first topic.
 */
package us.calnerio.model;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import us.calnerio.model.event.active.CommentDeletionFailed;
import us.calnerio.model.event.active.CommentDeletionRequested;
import us.calnerio.model.event.active.CommentDeletionSuceeded;
import us.calnerio.model.event.active.CommentPostingFailed;
import us.calnerio.model.event.active.CommentPostingReceived;
import us.calnerio.model.event.active.CommentPostingRequested;
import us.calnerio.model.event.active.ParticipantAvatarLoadFailed;
import us.calnerio.model.event.active.ParticipantAvatarLoadSucceeded;
import us.calnerio.model.event.active.ParticipantsLoadRequested;
import us.calnerio.model.event.active.RoomAndTopicChanged;
import us.calnerio.model.event.active.RoomAvatarUploadFailed;
import us.calnerio.model.event.active.RoomAvatarUploadRequested;
import us.calnerio.model.event.active.RoomAvatarUploadSuceeded;
import us.calnerio.model.event.active.RoomCreationFailed;
import us.calnerio.model.event.active.RoomCreationRequested;
import us.calnerio.model.event.active.RoomCreationSucceeded;
import us.calnerio.model.event.active.RoomInvitationFailed;
import us.calnerio.model.event.active.RoomInvitationRequested;
import us.calnerio.model.event.active.RoomInvitationSucceeded;
import us.calnerio.model.event.active.RoomUnfollowingFailed;
import us.calnerio.model.event.active.RoomUnfollowingRequested;
import us.calnerio.model.event.active.RoomUnfollowingSucceeded;
import us.calnerio.model.event.active.TopicCreationFailed;
import us.calnerio.model.event.active.TopicCreationRequested;
import us.calnerio.model.event.active.TopicCreationSucceeded;
import us.calnerio.model.event.active.TopicDeletionFailed;
import us.calnerio.model.event.active.TopicDeletionRequested;
import us.calnerio.model.event.active.TopicDeletionSucceeded;
import us.calnerio.model.event.active.TopicFileUploadFailed;
import us.calnerio.model.event.active.TopicFileUploadProgressed;
import us.calnerio.model.event.active.TopicFileUploadRequested;
import us.calnerio.model.event.active.TopicFileUploadSucceeded;
import us.calnerio.model.event.active.TopicLoadMoreCommentsFailed;
import us.calnerio.model.event.active.TopicLoadMoreCommentsRequested;
import us.calnerio.model.event.active.TopicLoadMoreCommentsSucceeded;
import us.calnerio.model.event.active.TopicLoadingFailed;
import us.calnerio.model.event.active.TopicLoadingRequested;
import us.calnerio.model.event.active.TopicLoadingSucceeded;
import us.calnerio.model.event.active.TopicMarkingAsReadFailed;
import us.calnerio.model.event.active.TopicMarkingAsReadRequested;
import us.calnerio.model.event.active.TopicMarkingAsReadSucceeded;
import us.calnerio.model.event.active.UserAvatarChangeFailed;
import us.calnerio.model.event.active.UserAvatarChangeRequested;
import us.calnerio.model.event.active.UserAvatarChangeSucceeded;
import us.calnerio.model.event.active.UserCompanyLoadFailed;
import us.calnerio.model.event.active.UserCompanyLoadRequested;
import us.calnerio.model.event.active.UserCompanyLoadSucceeded;
import us.calnerio.model.event.active.UserDeselectedRoomAndTopic;
import us.calnerio.model.event.active.UserJoinRoomFailed;
import us.calnerio.model.event.active.UserJoinRoomRequested;
import us.calnerio.model.event.active.UserJoinRoomSucceeded;
import us.calnerio.model.event.active.UserLoadTopicFilesFailed;
import us.calnerio.model.event.active.UserLoadTopicFilesRequested;
import us.calnerio.model.event.active.UserLoadTopicFilesSucceeded;
import us.calnerio.model.event.active.UserLoadTopicLinksFailed;
import us.calnerio.model.event.active.UserLoadTopicLinksRequested;
import us.calnerio.model.event.active.UserLoadTopicLinksSucceeded;
import us.calnerio.model.event.active.UserMentionLoadFailed;
import us.calnerio.model.event.active.UserMentionLoadRequested;
import us.calnerio.model.event.active.UserMentionLoadSuceeded;
import us.calnerio.model.event.active.UserNameChangeFailed;
import us.calnerio.model.event.active.UserNameChangeRequested;
import us.calnerio.model.event.active.UserNameChangeSucceeded;
import us.calnerio.model.event.active.UserPasswordChangeFailed;
import us.calnerio.model.event.active.UserPasswordChangeRequested;
import us.calnerio.model.event.active.UserPasswordChangeSucceeded;
import us.calnerio.model.event.active.UserRoomLoadFailed;
import us.calnerio.model.event.active.UserRoomLoadRequested;
import us.calnerio.model.event.active.UserRoomLoadSucceeded;
import us.calnerio.model.event.active.UserRoomsLoadFailed;
import us.calnerio.model.event.active.UserRoomsLoadRequested;
import us.calnerio.model.event.active.UserRoomsLoadSucceeded;
import us.calnerio.model.event.active.UserStatusPendingApprovalFailed;
import us.calnerio.model.event.active.UserStatusPendingApprovalRequested;
import us.calnerio.model.event.active.UserStatusPendingApprovalSucceeded;
import us.calnerio.model.event.active.UsernameVisualCheckFailed;
import us.calnerio.model.event.active.UsernameVisualCheckRequested;
import us.calnerio.model.event.active.UsernameVisualCheckSuceeded;
import us.calnerio.model.event.passive.CommentDeleted;
import us.calnerio.model.event.passive.CommentPosted;
import us.calnerio.model.event.passive.CommentPostingSucceeded;
import us.calnerio.model.event.passive.MentionMarkedAsRead;
import us.calnerio.model.event.passive.RoomJoined;
import us.calnerio.model.event.passive.RoomLeft;
import us.calnerio.model.event.passive.TopicMarkedAsRead;
import us.calnerio.model.event.passive.UserBeingCalled;

public class User {


    private final String TAG = User.class.getSimpleName();
    /**
     * Author address given to every pending comment this class generates, for typed comments and
     * file uploads alike.
     */
    private final String emailAddress;
    /**
     * Searched by getRoom, getTopic and getRoomForTopic. Loads and receiveCommentPosting re-sort
     * it with roomComparator; rooms added by createRoom, createPrivateChat, joinRoom or addRoom
     * are appended at the end until the next sort.
     */
    private final List<Room> rooms = new ArrayList<>();
    /**
     * Filled only by loadRoomsPrivate, and only with newly seen rooms whose roomType attribute
     * equals Room.TYPE_PRIVATE; getRoom, getTopic and getRoomForTopic never look here.
     */
    private final List<Room> roomsPrivate = new ArrayList<>();
    private final UserAgent agent;
    private final EventPublisher eventPublisher;
    /**
     * One instance for the life of this User; its room and topic fields are written only by this
     * class and read by others through the getters.
     */
    private final Selected selected = new Selected();
    /**
     * Rebuilt as a whole by updateMentions on each mention load: no two entries share a comment
     * id, and entries are sorted by comment id, highest first.
     */
    private final List<Mention> mentionedComments = new ArrayList<>();
    private final List<Company> companies = new ArrayList<>();
    /**
     * Participants of the room last loaded through loadParticipants, replaced on each such load
     * rather than kept per room.
     */
    private final List<Participant> roomParticipants = new ArrayList<>();
    /**
     * Contacts of the company last requested through loadContactsInCompany, replaced in full on
     * each successful load.
     */
    private final List<Participant> contactCompany = new ArrayList<>();
    /**
     * Stays false until loadStatusPendingApproval gets an answer.
     */
    private Boolean statusPendingApproval = false;
    /**
     * Company scope sent with loadRooms, loadRoomsPrivate and loadMentionedComments. It is 0 until
     * setActiveCompanyId runs, so those loads need to come after it.
     */
    private int activeCompanyId;
    /**
     * Sent as the first argument of every topic and comment load (loadTopic, loadComments). It is
     * read when each request is made, so setMentionId has to run before the load it should affect.
     */
    private int mentionId = 0;

    /**
     * Orders rooms by last comment id, highest first, with a null room placed after any real room.
     */
    private static Comparator<Room> roomComparator = new Comparator<Room>() {
        @Override
        public int compare(Room leftSideRoom, Room rightSideRoom) {
            int comparisonResult;
            if (leftSideRoom == null) {
                System.err.println("Left-side Room is null");
                comparisonResult = 1;
            } else if (rightSideRoom == null) {
                System.err.println("Right-side Room is null");
                comparisonResult = -1;
            } else {
                // Descending by subtraction: left 40 and right 55 give 15, a positive result, so
                // the room at 55 comes first.
                comparisonResult = rightSideRoom.getLastCommentId() - leftSideRoom.getLastCommentId();
            }
            return comparisonResult;
        }
    };

    /**
     * Orders mentions by the comment id in their content, highest first.
     */
    private static Comparator<Mention> mentionComparator = new Comparator<Mention>() {
        @Override
        public int compare(Mention leftMention, Mention rightMention) {
            int comparisonResult;
            if (leftMention == null || rightMention == null){
                comparisonResult = -1;
            } else {
                // Left comment 10 and right 25 give 15, so the mention for comment 25 sorts first.
                comparisonResult = rightMention.getMentionContent().commentId - leftMention.getMentionContent().commentId;
            }

            return  comparisonResult;
        }
    };

    /**
     * Only stores its arguments; nothing is requested until a load method is called.
     */
    public User(String emailAddress, UserAgent agent, EventPublisher eventPublisher) {
        this.emailAddress = emailAddress;
        this.agent = agent;
        this.eventPublisher = eventPublisher;
    }

    /**
     * Returns the live list rather than a copy, so changes a caller makes show in this object; the
     * getters below behave the same way.
     */
    public List<Participant> getContactCompany() {
        return contactCompany;
    }

    public String emailAddress() {
        return emailAddress;
    }

    public List<Room> getRooms() {
        return rooms;
    }

    public List<Room> getRoomsPrivate() { return roomsPrivate;}

    public Selected getSelected() {
        return selected;
    }

    public List<Mention> getMentionedComments() {
        return mentionedComments;
    }

    public List<Company> getCompanies() {
        return companies;
    }

    public List<Participant> getRoomParticipants() {
        return roomParticipants;
    }

    /**
     * Linear search of rooms by id that returns the first match or null. A room held only in
     * roomsPrivate is never found here.
     */
    public Room getRoom(int roomId) {
        Room room = null;
        for (Room checkedRoom : rooms) {
            if (checkedRoom.id == roomId) {
                room = checkedRoom;
                break;
            }
        }

        return room;
    }

    /**
     * Same search over roomsPrivate, giving null when no room there has the id.
     */
    public Room getRoomPrivate(int roomId) {
        Room room = null;
        for (Room checkedRoom : roomsPrivate) {
            if (checkedRoom.id == roomId) {
                room = checkedRoom;
                break;
            }
        }

        return room;
    }

    /**
     * Returns the first room, in current list order, whose containsTopic accepts the id, or null
     * when none does.
     */
    public Room getRoomForTopic(int topicId) {
        Room roomForTopic = null;
        for (Room room : rooms) {
            boolean containsTopic = room.containsTopic(topicId);
            if (containsTopic) {
                roomForTopic = room;
                break;
            }
        }
        return roomForTopic;
    }

    /**
     * Asks each room in turn and stops at the first non-null answer; null when no room in rooms
     * holds the topic.
     */
    public Topic getTopic(int topicId) {
        Topic topic = null;
        for (Room room : rooms) {
            topic = room.getTopic(topicId);
            if (topic != null) {
                break;
            }
        }
        return topic;
    }

    public boolean getStatusPendingApproval() {
        return statusPendingApproval;
    }

    public int getActiveCompanyId() {
        return activeCompanyId;
    }

    public void setActiveCompanyId(int companyId){
        activeCompanyId = companyId;
    }

    public int getMentionId() {
        return mentionId;
    }

    public void setMentionId(int mentionId) {
        this.mentionId = mentionId;
    }

    /**
     * Syncs rooms with the server's list for activeCompanyId. Ids held locally but missing from
     * the answer are removed through deleteRoom, which publishes RoomLeft with timestamp 0 for
     * each one.
     */
    public void loadRooms() {
        agent.loadRooms(activeCompanyId, eventPublisher, new UserRequestResponse<List<RoomContent>>() {
            @Override
            public void onSuccess(List<RoomContent> result) {
                // Starts with every local id and strikes out each id the server returned; what
                // remains is deleted. Example: local 1, 2, 3 and answer 2, 4 update 2, add 4, and
                // leave 1 and 3 for deletion.
                Set<Integer> leftRoomIds = new HashSet<>();
                for (Room room : rooms) {
                    leftRoomIds.add(room.id);
                }
                for (RoomContent room : result) {
                    addOrUpdateRoom(room);
                    leftRoomIds.remove(room.id);
                }
                for (Integer deletedRoomId : leftRoomIds) {
                    deleteRoom(deletedRoomId, 0);
                }
                // Sorting is skipped for zero or one room, where the order cannot change.
                if (rooms.size() > 1) {
                    Collections.sort(rooms, roomComparator);
                }
                // Published after the deletions and the sort, so listeners see the final list.
                eventPublisher.publish(new UserRoomsLoadSucceeded());
            }

            @Override
            public void onFailure() {
                eventPublisher.publish(new UserRoomsLoadFailed());
            }
        });
        // Requested is published after the request is handed to the agent, so a callback that runs
        // at once is published before it. Most actions below keep this order.
        eventPublisher.publish(new UserRoomsLoadRequested());
    }

    /**
     * Same sync as loadRooms, but against roomsPrivate and addOrUpdateRoomPrivate. It sends the
     * same agent.loadRooms request and publishes the same events. Rooms in the answer that are not
     * private are never added, but they still strike their ids from the deletion set.
     */
    public void loadRoomsPrivate() {
        agent.loadRooms(activeCompanyId, eventPublisher, new UserRequestResponse<List<RoomContent>>() {
            @Override
            public void onSuccess(List<RoomContent> result) {
                Set<Integer> leftRoomIds = new HashSet<>();
                for (Room room : roomsPrivate) {
                    leftRoomIds.add(room.id);
                }
                for (RoomContent room : result) {
                    addOrUpdateRoomPrivate(room);
                    leftRoomIds.remove(room.id);
                }
                for (Integer deletedRoomId : leftRoomIds) {
                    // Removed private rooms publish RoomLeft just as public ones do, with
                    // timestamp 0.
                    deleteRoomPrivate(deletedRoomId, 0);
                }
                if (roomsPrivate.size() > 1) {
                    Collections.sort(roomsPrivate, roomComparator);
                }
                eventPublisher.publish(new UserRoomsLoadSucceeded());
            }

            @Override
            public void onFailure() {
                eventPublisher.publish(new UserRoomsLoadFailed());
            }
        });
        eventPublisher.publish(new UserRoomsLoadRequested());
    }

    /**
     * Sets selected.room and starts a server refresh of that room. It returns false and leaves the
     * selection unchanged when the id is not in rooms. The selected topic is left as it was.
     */
    public boolean selectRoom(int roomId) {
        boolean success = false;
        Room requestedRoom = getRoom(roomId);
        if (requestedRoom == null) {
            System.err.println("Room with ID '" + roomId + "' doesn't exist");
            success = false;
        } else {
            selected.room = requestedRoom;
            loadRoom(requestedRoom);
            success = true;
        }
        return success;
    }

    /**
     * Like selectRoom, but the refresh goes through loadRoomFromMention, so the request carries
     * the mention id and topic id along with the room id.
     */
    public boolean selectRoomFromMention(int mentionId,int roomId, int topicId){
        boolean success = false;
        Room requestedRoom = getRoom(roomId);
        if (requestedRoom == null) {
            System.err.println("Room with ID '" + roomId + "' doesn't exist");
            success = false;
        } else {
            selected.room = requestedRoom;
            loadRoomFromMention(mentionId,requestedRoom,topicId);
            success = true;
        }
        return success;
    }


    /**
     * The first-unread marker is cleared on the topic being left before the switch, even when the
     * switch then finds no topic.
     */
    public void selectTopic(int topicId) {
        if (selected.topic != null) {
            selected.topic.clearFirstUnreadComment();
        }
        Topic requestedTopic = getTopic(topicId);
        if (requestedTopic == null) {
            System.err.println("Topic with ID '" + topicId + "' doesn't exist");

            // Falls back to the first topic of selected.room, so a room must already be selected
            // when the id is unknown.
            if(selected.room.topics_().size() > 0){
                requestedTopic = selected.room.topics_().get(0);
            }
            // With neither the requested topic nor any topic in the room, selected.topic keeps its
            // old value and nothing is loaded.
            if(requestedTopic == null){
                return;
            }
        }
        selected.topic = requestedTopic;
        // loadTopic refreshes the topic and also sends the mark-as-read request.
        loadTopic(requestedTopic);
    }

    /**
     * The topic is marked read only on this side; unlike markTopicAsRead, no request goes to the
     * server.
     */
    public void deselectRoomAndTopic() {
        if (selected.room != null) {
            selected.room.clearMarkContainsCallingMessage();
        }
        if (selected.topic != null) {
            selected.topic.clearFirstUnreadComment();
            selected.topic.clearMarkContainsCallingMessage();
            selected.topic.markAsRead();
        }
        // Both fields are cleared, and the event is published, even when nothing was selected.
        selected.room = null;
        selected.topic = null;

        eventPublisher.publish(new UserDeselectedRoomAndTopic());
    }

    /**
     * Adds a pending comment to its topic before the post request so it shows at once, then marks
     * it received or publishes its failure. isResendComment matters only on the path where the
     * topic alone has to be loaded.
     */
    public void postComment(final CommentCandidate candidate, final boolean isResendComment) {


        boolean shouldLoadRoom = false;
        boolean shouldLoadTopic = false;
        final Room room = getRoom(candidate.roomId);
        final Topic topic = getTopic(candidate.topicId);

        // Three paths follow: room unknown (load room, then topic, then post), topic unknown (load
        // topic, then post), or both known (post at once). A room load that fails with nothing
        // loaded keeps the comment pending and publishes its failure; a topic load is answered
        // from the phone first.
        if (room == null) {
            shouldLoadRoom = true;
        } else if (topic == null) {
            shouldLoadTopic = true;
        }

        if (shouldLoadRoom) {
            agent.loadRoom(candidate.roomId, eventPublisher, new UserRequestResponse<RoomContent>() {
                @Override
                public void onSuccess(RoomContent result) {
                    // The room may have been added by another answer between the call and this
                    // callback, so it is updated in place when found.
                    Room existingRoom = getRoom(result.id);
                    if (existingRoom != null) {
                        existingRoom.update(result);
                    } else {
                        // A room built here gets only its constructor fields; no update with the
                        // full content follows, unlike addOrUpdateRoom.
                        Room newRoom = new Room(result.id, result.name, result.lastTopicId, result.lastCommentId, result.cachedUnreadCommentsCount, result.companyId, eventPublisher);
                        rooms.add(newRoom);
                    }
                    // Looked up again so both branches continue with the Room now stored in rooms.
                    final Room room = getRoom(result.id);

                    final int topicId = candidate.topicId;

                    // Nesting the topic request inside the room callback means the topic is
                    // inserted into a room that already exists.
                    agent.loadTopic(mentionId,topicId, new UserRequestResponse<TopicContent>() {
                        @Override
                        public void onSuccess(TopicContent result) {
                            Topic existingTopic = getTopic(topicId);
                            if (existingTopic != null) {
                                existingTopic.update(result);
                            } else {
                                Topic newTopic = new Topic(result.id, result.title, result.description, result.unreadCommentsCount, eventPublisher);
                                room.insertTopic_(newTopic);
                            }

                            final Topic topic = getTopic(topicId);

                            // Built from this user's email, the candidate's message and its
                            // uniqueId; every posting path builds it from the same three values.
                            final Comment pendingComment = topic.generatePendingComment(emailAddress, candidate.message, candidate.uniqueId);
                            topic.addComment(pendingComment);

                            agent.postComment(candidate, new UserRequestResponse<Void>() {
                                @Override
                                public void onSuccess(Void result) {
                                    // Received marks the server's acceptance of this pending
                                    // comment; the comment itself stays in the topic either way.
                                    pendingComment.markAsReceived();
                                    eventPublisher.publish(new CommentPostingReceived(pendingComment));
                                }

                                @Override
                                public void onFailure() {
                                    eventPublisher.publish(new CommentPostingFailed(pendingComment));
                                }
                            });

                            eventPublisher.publish(new CommentPostingRequested(candidate));
                        }

                        // A failed topic load ends the chain here: no comment is added and no
                        // posting event is published.
                        @Override
                        public void onFailure() {

                        }
                    });
                }

                @Override
                public void onFailure() {
                    // A room still unknown got no answer, so nothing was posted.
                    if (getRoom(candidate.roomId) == null) {
                        eventPublisher.publish(new CommentPostingRequested(candidate));
                        eventPublisher.publish(new CommentPostingFailed(null));
                    }
                }
            });
        } else if (shouldLoadTopic) {

            final int topicId = candidate.topicId;

            // A one-element array lets the anonymous callback count its own calls, since a local
            // int cannot be changed from inside it.
            final int counter[] = new int[1];

            agent.loadTopic(mentionId,topicId, new UserRequestResponse<TopicContent>() {
                @Override
                public void onSuccess(TopicContent result) {
                    counter[0]++;

                    // On a resend the first answer is skipped, and only answers from the second on
                    // go on to post. Example: the first answer brings the counter to 1, and 1 < 2
                    // returns; the second brings it to 2 and posts.
                    if(isResendComment && counter[0] < 2 ){
                        return;
                    }

                    // Looked up by the answer's id, while the later lookup uses candidate.topicId;
                    // both find the same topic when the server answers for the id that was asked
                    // for.
                    Topic existingTopic = getTopic(result.id);

                    if (existingTopic != null) {
                        existingTopic.update(result);
                    } else {
                        Topic newTopic = new Topic(result.id, result.title, result.description, result.unreadCommentsCount, eventPublisher);
                        // Inserted into the room found at call time, which on this path is known
                        // to exist.
                        room.insertTopic_(newTopic);
                    }


                    final Topic topic = getTopic(topicId);

                    final Comment pendingComment = topic.generatePendingComment(emailAddress, candidate.message, candidate.uniqueId);
                    topic.addComment(pendingComment);

                    agent.postComment(candidate, new UserRequestResponse<Void>() {
                        @Override
                        public void onSuccess(Void result) {
                            pendingComment.markAsReceived();
                            eventPublisher.publish(new CommentPostingReceived(pendingComment));
                        }

                        @Override
                        public void onFailure() {
                            eventPublisher.publish(new CommentPostingFailed(pendingComment));
                        }
                    });

                    eventPublisher.publish(new CommentPostingRequested(candidate));
                }

                // As on the room path, a failed topic load adds and publishes nothing.
                @Override
                public void onFailure() {
                }
            });
        } else {

            // Room and topic are both held, so the comment is added and posted with no load first.
            final Comment pendingComment = topic.generatePendingComment(emailAddress, candidate.message, candidate.uniqueId);
            topic.addComment(pendingComment);

            agent.postComment(candidate, new UserRequestResponse<Void>() {
                @Override
                public void onSuccess(Void result) {
                    pendingComment.markAsReceived();
                    eventPublisher.publish(new CommentPostingReceived(pendingComment));
                }

                @Override
                public void onFailure() {
                    eventPublisher.publish(new CommentPostingFailed(pendingComment));
                }
            });
            eventPublisher.publish(new CommentPostingRequested(candidate));
        }
    }

    /**
     * Only asks the server and publishes the outcome; no topic changes here.
     * receiveCommentDeletion is the method that removes a comment from a topic.
     */
    public void deleteComment(final int commentId) {
        agent.deleteComment(commentId, new UserRequestResponse<Void>() {
            @Override
            public void onSuccess(Void result) {
                eventPublisher.publish(new CommentDeletionSuceeded(commentId));
            }

            @Override
            public void onFailure() {
                eventPublisher.publish(new CommentDeletionFailed(commentId));
            }
        });
        eventPublisher.publish(new CommentDeletionRequested(commentId));
    }

    /**
     * Two steps: uploadAgent uploads the file and returns a URL, then the server is told to use
     * that URL as the room's avatar. Requested is published before either request, unlike most
     * actions here.
     */
    public void uploadRoomAvatar(final int roomId, final TopicFileCandidate candidate, TopicFileUploadAgent uploadAgent){
        eventPublisher.publish(new RoomAvatarUploadRequested());

        uploadAgent.uploadFile(candidate, new TopicFileUploadCallback<URL>() {
            @Override
            public void onSuccess(final URL result) {
                System.out.println("onSuccess " + result);
                // The nested request starts only after the upload succeeded, so a failed upload
                // never reaches the server's avatar change.
                agent.changeRoomAvatar(result.toString(), roomId, new UserRequestResponse<Void>() {
                    @Override
                    public void onSuccess(Void resultVoid) {
                        System.out.println("POST onSuccess ");
                        // The URL is stored under the room's avatar attribute only after the
                        // server accepted it, and the room must still be in rooms at that point.
                        Room room = getRoom(roomId);
                        room.putAttribute("avatar", result.toString());
                        eventPublisher.publish(new RoomAvatarUploadSuceeded(result.toString()));
                    }

                    @Override
                    public void onFailure() {
                        System.out.println("POST onFailure ");
                        // A failure of either step publishes the same RoomAvatarUploadFailed
                        // event.
                        eventPublisher.publish(new RoomAvatarUploadFailed());
                    }
                });

            }


            @Override
            public void onProgress(int percentage) {
                // Progress is only logged here; no event carries it, unlike uploadFile.
                System.out.println("on progress " + percentage);
            }

            @Override
            public void onFailure() {
                System.out.println("onFailure ");
                eventPublisher.publish(new RoomAvatarUploadFailed());
            }
        });
    }

    /**
     * The topic must already be in rooms. A pending comment with an empty message goes in first to
     * stand for the upload. The file is then uploaded, recorded among the topic's files, and
     * finally posted as a comment that points at the uploaded URL.
     */
    public void uploadFile(final TopicFileCandidate topicFileCandidate, TopicFileUploadAgent uploadAgent) {
        final Topic topic = getTopic(topicFileCandidate.topicId);
        final Comment pendingUploadComment = topic.generatePendingComment(emailAddress, "", topicFileCandidate.uniqueId);
        topic.addComment(pendingUploadComment);
        uploadAgent.uploadFile(topicFileCandidate, new TopicFileUploadCallback<URL>() {
            @Override
            public void onSuccess(final URL result) {
                // The upload time is the local clock when the success callback runs.
                Date uploadedDate = new Date();

                // The file name comes from the local File, and the URL is the one the upload
                // returned.
                TopicFile topicFile = new TopicFile(topicFileCandidate.file.getName(), emailAddress, result.toString() , uploadedDate);
                topicFile.setContent(topicFileCandidate.file);
                topic.addFile(topicFile);

                // Upload success is published before the comment post is made, so it does not wait
                // on the post's outcome.
                eventPublisher.publish(new TopicFileUploadSucceeded(topicFileCandidate, result, topicFile));
                // Reuses the candidate's uniqueId, so the posted comment carries the same id as
                // the pending comment added above.
                CommentFileCandidate commentFile = new CommentFileCandidate(topicFileCandidate.roomId,topicFileCandidate.topicId,result,topicFileCandidate.uniqueId);
                agent.postComment(commentFile, new UserRequestResponse<Void>() {
                    @Override
                    public void onSuccess(Void result) {
                        // The empty pending comment added before the upload is the one marked
                        // received.
                        pendingUploadComment.markAsReceived();
                        eventPublisher.publish(new CommentPostingReceived(pendingUploadComment));
                    }

                    @Override
                    public void onFailure() {
                        eventPublisher.publish(new CommentPostingFailed(pendingUploadComment));
                    }
                });
            }

            @Override
            public void onProgress(int percentage) {
                // Each progress step is forwarded as an event carrying the candidate, so listeners
                // can tell concurrent uploads apart.
                eventPublisher.publish(new TopicFileUploadProgressed(topicFileCandidate, percentage));
            }

            @Override
            public void onFailure() {
                // A failed upload leaves the pending comment in the topic; only this event reports
                // the failure, and no comment post is made.
                eventPublisher.publish(new TopicFileUploadFailed(topicFileCandidate));
            }
        });
        // Carries the pending comment so listeners can tie later progress and outcome events to
        // it.
        eventPublisher.publish(new TopicFileUploadRequested(topicFileCandidate, pendingUploadComment));
    }


    /**
     * Only the request and its events; no topic is inserted into any room here.
     */
    public void createTopic(final TopicCandidate topic) {
        agent.createTopic(topic, new UserRequestResponse<Void>() {
            @Override
            public void onSuccess(Void result) {
                eventPublisher.publish(new TopicCreationSucceeded(topic));
            }

            @Override
            public void onFailure() {
                eventPublisher.publish(new TopicCreationFailed(topic));
            }
        });
        eventPublisher.publish(new TopicCreationRequested(topic));
    }

    /**
     * Publishes the outcome only; the topic is not removed from its room here.
     */
    public void deleteTopic(final int topicId) {
        agent.deleteTopic(topicId, new UserRequestResponse<Void>() {
            @Override
            public void onSuccess(Void result) {
                eventPublisher.publish(new TopicDeletionSucceeded(topicId));
            }

            @Override
            public void onFailure() {
                eventPublisher.publish(new TopicDeletionFailed(topicId));
            }
        });
        eventPublisher.publish(new TopicDeletionRequested(topicId));
    }

    /**
     * markerCommentId is sent to the server with the topic id as the point to continue from. Each
     * returned comment goes through Topic.addComment in the order received.
     */
    public void loadMoreComments(final int topicId, final int markerCommentId) {
        agent.loadComments(mentionId, topicId, markerCommentId, new UserRequestResponse<List<Comment>>() {
            @Override
            public void onSuccess(List<Comment> result) {
                // The topic is looked up for each comment, so it must be in rooms when the answer
                // arrives, not only when the request was made.
                for (Comment comment : result) {
                    Topic topic = getTopic(topicId);
                    topic.addComment(comment);
                }
                eventPublisher.publish(new TopicLoadMoreCommentsSucceeded(topicId, result));
            }

            @Override
            public void onFailure() {
                eventPublisher.publish(new TopicLoadMoreCommentsFailed(topicId));
            }
        });
        eventPublisher.publish(new TopicLoadMoreCommentsRequested(topicId, markerCommentId));
    }

    /**
     * An unknown id is only logged, with no request and no event.
     */
    public void markTopicAsRead(final int topicId) {
        final Topic topic = getTopic(topicId);
        if (topic == null) {
            System.err.println("Topic with ID '" + topicId + "' doesn't exist");
        } else {
            agent.markTopicAsRead(topicId, new UserRequestResponse<Void>() {
                @Override
                public void onSuccess(Void result) {
                    // The local read state changes only after the server confirms.
                    topic.markAsRead();
                    eventPublisher.publish(new TopicMarkingAsReadSucceeded(topic.id));
                }

                @Override
                public void onFailure() {
                    eventPublisher.publish(new TopicMarkingAsReadFailed(topic.id));
                }
            });
            eventPublisher.publish(new TopicMarkingAsReadRequested(topic.id));
        }
    }

    /**
     * Sends the candidate and the email to the agent and stores the answer in rooms, not
     * roomsPrivate. No Requested event is published here, unlike createRoom.
     */
    public void createPrivateChat (final RoomCandidate roomCandidate, String email){
        agent.createPrivateChat(roomCandidate, email, eventPublisher, new UserRequestResponse<RoomContent>() {
            @Override
            public void onSuccess(RoomContent result) {
                addOrUpdateRoom(result);
                // Read back from rooms so the event carries the stored Room, whether it was new or
                // updated.
                Room existing = getRoom(result.id);
                eventPublisher.publish(new RoomCreationSucceeded(existing));
            }

            @Override
            public void onFailure() {
                eventPublisher.publish(new RoomCreationFailed(roomCandidate));
            }
        });
    }

    /**
     * Same handling of the answer as createPrivateChat, with no email sent and
     * RoomCreationRequested published.
     */
    public void createRoom(final RoomCandidate roomCandidate) {
        agent.createRoom(roomCandidate, eventPublisher, new UserRequestResponse<RoomContent>() {
            @Override
            public void onSuccess(RoomContent result) {
                addOrUpdateRoom(result);
                Room existing = getRoom(result.id);
                eventPublisher.publish(new RoomCreationSucceeded(existing));
            }

            @Override
            public void onFailure() {
                eventPublisher.publish(new RoomCreationFailed(roomCandidate));
            }
        });
        eventPublisher.publish(new RoomCreationRequested(roomCandidate));
    }

    /**
     * The code is passed to the server unchanged. On success the joined room is stored and then
     * refreshed by a separate loadRoom.
     */
    public void joinRoom(final String code) {
        agent.joinRoom(code, new UserRequestResponse<RoomContent>() {
            @Override
            public void onSuccess(RoomContent result) {
                addOrUpdateRoom(result);
                Room existing = getRoom(result.id);
                // loadRoom publishes UserRoomLoadRequested right away, so listeners see it before
                // UserJoinRoomSucceeded.
                loadRoom(existing);
                eventPublisher.publish(new UserJoinRoomSucceeded(existing));
            }

            @Override
            public void onFailure() {
                eventPublisher.publish(new UserJoinRoomFailed());
            }
        });
        eventPublisher.publish(new UserJoinRoomRequested());
    }

    /**
     * Publishes the outcome only; the room stays in rooms here, and deleteRoom is what removes
     * one.
     */
    public void unfollowRoom(final int roomId) {
        agent.unfollowRoom(roomId, new UserRequestResponse<Void>() {
            @Override
            public void onSuccess(Void result) {
                eventPublisher.publish(new RoomUnfollowingSucceeded(roomId));
            }

            @Override
            public void onFailure() {
                eventPublisher.publish(new RoomUnfollowingFailed(roomId));
            }
        });
        eventPublisher.publish(new RoomUnfollowingRequested(roomId));
    }

    public void inviteOther(final int roomId, final String otherUserEmail) {
        agent.inviteOther(roomId, otherUserEmail, new UserRequestResponse<Participant>() {
            @Override
            public void onSuccess(Participant result) {
                // The room must still be in rooms when the answer arrives. The new participant
                // goes into that room, not into roomParticipants.
                Room r = getRoom(roomId);
                r.insertParticipant_(result);
                eventPublisher.publish(new RoomInvitationSucceeded(roomId, otherUserEmail));
            }

            @Override
            public void onFailure() {
                eventPublisher.publish(new RoomInvitationFailed(roomId, otherUserEmail));
            }
        });
        eventPublisher.publish(new RoomInvitationRequested(roomId, otherUserEmail));
    }

    /**
     * An unknown id is logged and nothing is sent. On success the room content is merged through
     * addOrUpdateRoom, and the shared roomParticipants list is rebuilt from the answer.
     */
    public void loadParticipants(int roomId) {
        final Room room = getRoom(roomId);
        if (room == null) {
            System.err.println("Room with ID '" + roomId + "' doesn't exist");
        } else {
            agent.loadParticipants(room.id, new UserRequestResponse<RoomContent>() {
                @Override
                public void onSuccess(RoomContent result) {
                    addOrUpdateRoom(result);
                    updateParticipants(result.participants);
                    // Carries the Room captured at call time, which addOrUpdateRoom updated in
                    // place when the answer has the same id.
                    eventPublisher.publish(new ParticipantsLoadSucceeded(room));
                }

                @Override
                public void onFailure() {
                    eventPublisher.publish(new ParticipantsLoadFailed(room.id));
                }
            });
            eventPublisher.publish(new ParticipantsLoadRequested(room.id));
        }
    }

    /**
     * Clears first, then adds each participant whose email is not yet listed, so the first of any
     * duplicates wins. Example: emails a, b, a give a list of a and b.
     */
    private void updateParticipants(List<Participant> result) {
        roomParticipants.clear();
        for (Participant participant : result) {
            Participant existingParticipant = getParticipant(participant.userEmail);
            if (existingParticipant == null) {
                roomParticipants.add(participant);
            }
        }
    }

    /**
     * Matches by exact email using equals and returns null when absent.
     */
    private Participant getParticipant(String participantEmail) {
        Participant participant = null;
        for (Participant checkedParticipant : roomParticipants) {
            if (checkedParticipant.userEmail.equals(participantEmail)) {
                participant = checkedParticipant;
                break;
            }
        }
        return participant;
    }

    /**
     * Reuses the participant load events, with -1 in place of a room id and null in place of a
     * room. Unlike updateParticipants, the answer is copied in full, duplicates included.
     */
    public void loadContactsInCompany(int companyId) {
        agent.loadContactCompany(companyId, new UserRequestResponse<List<Participant>>() {
            @Override
            public void onSuccess(List<Participant> result) {
                contactCompany.clear();
                contactCompany.addAll(result);
                eventPublisher.publish(new ParticipantsLoadSucceeded(null));
            }

            @Override
            public void onFailure() {
                eventPublisher.publish(new ParticipantsLoadFailed(-1));
            }
        });
        eventPublisher.publish(new ParticipantsLoadRequested(-1));
    }

    /**
     * Stores the given content in rooms and starts a refresh of that room, then publishes
     * RoomJoined with the given timestamp. The list is not re-sorted here.
     */
    public void addRoom(RoomContent roomContent, long timestamp) {
        addOrUpdateRoom(roomContent);
        Room room = getRoom(roomContent.id);
        loadRoom(room);
        eventPublisher.publish(new RoomJoined(room, timestamp));
    }

    /**
     * An id not in rooms is ignored with no event. The name is read before removal so RoomLeft can
     * still carry it.
     */
    public void deleteRoom(int roomId, long timestamp) {
        Room toDelete = getRoom(roomId);
        if (toDelete != null) {
            String roomName = toDelete.getName();
            rooms.remove(toDelete);
            eventPublisher.publish(new RoomLeft(roomId, roomName, timestamp));
        }
    }

    /**
     * Same as deleteRoom, for roomsPrivate.
     */
    public void deleteRoomPrivate(int roomId, long timestamp) {
        Room toDelete = getRoomPrivate(roomId);
        if (toDelete != null) {
            String roomName = toDelete.getName();
            roomsPrivate.remove(toDelete);
            eventPublisher.publish(new RoomLeft(roomId, roomName, timestamp));
        }
    }

    /**
     * Applies a comment pushed for a topic. When no held room has the topic, the comment is only
     * logged and dropped.
     */
    public void receiveCommentPosting(int topicId, Comment comment, long timestamp) {
        Room room = getRoomForTopic(topicId);
        if (room == null) {
            System.err.println("There's no Room for Topic ID '" + topicId + "'.");
        } else {
            Topic topic = room.getTopic(topicId);
            if (topic == null) {
                System.err.println("There's no Topic ID '" + topicId + "'.");
            } else {
                // The room's preview attributes change before addComment, so they are updated even
                // when the comment is then not added.
                if (topic.title != null) {
                    room.putAttribute("lastActiveTopic", topic.title);
                }
                room.putAttribute("lastCommentMessage", comment.getMessage());
                // Three outcomes: COMMENT_NOT_ADDED stops here; COMMENT_NOT_ADDED_BUT_VALIDATED
                // publishes CommentPostingSucceeded for the comment and carries on; any other
                // result carries on directly.
                Topic.CommentAdditionResult additionResult = topic.addComment(comment);
                if (additionResult != Topic.CommentAdditionResult.COMMENT_NOT_ADDED) {
                    if (additionResult == Topic.CommentAdditionResult.COMMENT_NOT_ADDED_BUT_VALIDATED) {
                        eventPublisher.publish(new CommentPostingSucceeded(comment));
                    }
                    // An open topic drops its first-unread marker instead of counting the comment.
                    // A topic that is not open counts it as unread unless this user sent it.
                    if (topic == selected.topic) {
                        topic.clearFirstUnreadComment();
                    } else if (topic != selected.topic && !comment.isSentByCurrentUser) {
                        topic.increaseUnreadCommentsCount();
                    }
                    // Only valid comments move the room's last ids and its place in the order.
                    // Example: with rooms at 55 and 40, comment 60 arriving in the second room
                    // makes it sort first.
                    if (comment.isValid()) {
                        room.setLastTopicIdAndCommentId(topicId, comment.getId());
                        if (rooms.size() > 1) {
                            Collections.sort(rooms, roomComparator);
                        }
                        eventPublisher.publish(new CommentPosted(topicId, comment, timestamp));
                    }
                }
            }
        }
    }

    /**
     * Returns at once when both the room and the topic are held. Otherwise it loads the room,
     * stores it and sorts rooms, then loads the topic and inserts or updates it in that room.
     */
    public void loadRoomAndTopic(final int roomId, final int topicId) {
        Room room = getRoom(roomId);
        if (room != null) {
            Topic topic = room.getTopic(topicId);
            if (topic != null) {
                return;
            }
        }
        agent.loadRoom(roomId, eventPublisher, new UserRequestResponse<RoomContent>() {
            @Override
            public void onSuccess(RoomContent result) {
                addOrUpdateRoom(result);
                if (rooms.size() > 1) {
                    Collections.sort(rooms, roomComparator);
                }

                agent.loadTopic(mentionId, topicId, new UserRequestResponse<TopicContent>() {
                    @Override
                    public void onSuccess(TopicContent result) {
                        // Looked up again, so a room unknown before the room load now holds the
                        // topic.
                        Room room = getRoom(roomId);
                        if (room != null) {
                            Topic existing = room.getTopic(result.id);
                            if (existing != null) {
                                existing.update(result);
                            } else {
                                Topic newTopic = new Topic(result.id, result.title, result.description, result.unreadCommentsCount, eventPublisher);
                                room.insertTopic_(newTopic);
                            }

                            eventPublisher.publish(new RoomAndTopicChanged(roomId, topicId));
                        }
                    }

                    @Override
                    public void onFailure() {
                    }

                });
                // Published as soon as the room is stored, before the topic answer arrives; a
                // successful topic load publishes the same event again, so one call can give two.
                eventPublisher.publish(new RoomAndTopicChanged(roomId, topicId));
            }

            // A failed room load publishes nothing and skips the topic load.
            @Override
            public void onFailure() {

            }
        });
    }

    /**
     * CommentDeleted is published only when Topic.deleteComment reports a removal, so an id the
     * topic does not hold goes unreported.
     */
    public void receiveCommentDeletion(int topicId, int commentId, long timestamp) {
        Topic topic = getTopic(topicId);
        if (topic == null) {
            System.err.println("Topic with ID '" + topicId + "' doesn't exist");
        } else {
            boolean deletionSucceeded = topic.deleteComment(commentId);
            if (deletionSucceeded) {
                eventPublisher.publish(new CommentDeleted(commentId, timestamp));
            }
        }
    }

    /**
     * An unknown topic is fetched through loadRoomAndTopic instead of being marked, and
     * TopicMarkedAsRead is not published in that case.
     */
    public void receiveTopicMarkedAsRead(int roomId, int topicId, long timestamp) {
        Topic topic = getTopic(topicId);
        if (topic == null) {
            System.err.println("Topic with ID '" + topicId + "' doesn't exist");
            loadRoomAndTopic(roomId, topicId);
        } else {
            topic.markAsRead();
            eventPublisher.publish(new TopicMarkedAsRead(topic, timestamp));
        }
    }


    /**
     * An unknown room id does nothing and publishes no event. A known room is marked, its topic
     * too when held, and mentions are reloaded before UserBeingCalled is published.
     */
    public void markBeingCalled(final int roomId, final int topicId) {
        Room room = getRoom(roomId);
        if (room != null) {
            room.markAsContainsCallingMessage();
            Topic topic = room.getTopic(topicId);
            if (topic != null) {
                topic.markAsContainsCallingMessage();
            }

            // The mention reload runs asynchronously, so UserBeingCalled is published before the
            // new mentions arrive.
            loadMentionedComments();

            eventPublisher.publish(new UserBeingCalled(roomId, topicId));
        }
    }

    /**
     * Stops at the first unread mention; an empty list gives false.
     */
    public boolean hasUnreadMentions() {
        boolean hasUnread = false;
        for (Mention m : mentionedComments) {
            if (m.isRead() == false) {
                hasUnread = true;
                break;
            }
        }
        return hasUnread;
    }

    /**
     * The success event carries the string the server returned rather than newUsername, and
     * nothing in this object stores the name.
     */
    public void changeName(String newUsername) {
        agent.changeUsername(newUsername, new UserRequestResponse<String>() {
            @Override
            public void onSuccess(String result) {
                eventPublisher.publish(new UserNameChangeSucceeded(result));
            }

            @Override
            public void onFailure() {
                eventPublisher.publish(new UserNameChangeFailed());
            }
        });
        eventPublisher.publish(new UserNameChangeRequested());
    }

    /**
     * Both passwords go straight to the agent; nothing here stores or checks them.
     */
    public void changePassword(String oldPassword, String newPassword) {
        agent.changePassword(oldPassword, newPassword, new UserRequestResponse<Void>() {
            @Override
            public void onSuccess(Void result) {
                eventPublisher.publish(new UserPasswordChangeSucceeded());
            }

            @Override
            public void onFailure() {
                eventPublisher.publish(new UserPasswordChangeFailed());
            }
        });
        eventPublisher.publish(new UserPasswordChangeRequested());
    }

    /**
     * Local state is unchanged; only the events report the outcome.
     */
    public void changeAvatar(File newAvatar) {
        agent.changeAvatar(newAvatar, new UserRequestResponse<Void>() {
            @Override
            public void onSuccess(Void result) {
                eventPublisher.publish(new UserAvatarChangeSucceeded());
            }

            @Override
            public void onFailure() {
                eventPublisher.publish(new UserAvatarChangeFailed());
            }
        });
        eventPublisher.publish(new UserAvatarChangeRequested());
    }

    /**
     * The returned Participant is passed on in the event and not stored here.
     */
    public void checkAboutMe() {
        agent.checkAboutMe(new UserRequestResponse<Participant>() {
            @Override
            public void onSuccess(Participant result) {
                eventPublisher.publish(new UsernameVisualCheckSuceeded(result));
            }

            @Override
            public void onFailure() {
                eventPublisher.publish(new UsernameVisualCheckFailed());
            }
        });
        eventPublisher.publish(new UsernameVisualCheckRequested());
    }

    /**
     * Updates the room with this id in place, or builds a new one and applies update with the same
     * content, so a new room gets what update sets as well as the constructor fields. New rooms
     * are appended, and callers sort when needed.
     */
    private void addOrUpdateRoom(RoomContent roomContent) {
        Room existingRoom = getRoom(roomContent.id);
        if (existingRoom != null) {
            existingRoom.update(roomContent);
        } else {
            Room room = new Room(roomContent.id, roomContent.name, roomContent.lastTopicId, roomContent.lastCommentId, roomContent.cachedUnreadCommentsCount,roomContent.companyId, eventPublisher);
            room.update(roomContent);
            rooms.add(room);
        }
    }

    /**
     * Only newly seen rooms are filtered by type; a private room already held is updated in place
     * whatever its content now says.
     */
    private void addOrUpdateRoomPrivate(RoomContent roomContent) {
        Room existingRoom = getRoomPrivate(roomContent.id);
        if (existingRoom != null) {
            existingRoom.update(roomContent);
        } else {
            Room room = new Room(roomContent.id, roomContent.name, roomContent.lastTopicId, roomContent.lastCommentId, roomContent.cachedUnreadCommentsCount,roomContent.companyId, eventPublisher);
            room.update(roomContent);
            // roomType must hold a decimal integer, since Integer.parseInt throws
            // NumberFormatException otherwise. Rooms of any other type are dropped.
            if (Integer.parseInt(room.getAttribute("roomType")) == Room.TYPE_PRIVATE) {
                roomsPrivate.add(room);
            }
        }
    }

    /**
     * Refreshes a room already held. The Room reference is captured, so the answer is applied to
     * that object whether or not it is still in rooms.
     */
    private void loadRoom(final Room room) {
        agent.loadRoom(room.id, eventPublisher, new UserRequestResponse<RoomContent>() {
            @Override
            public void onSuccess(RoomContent roomContent) {
                room.update(roomContent);
                // The refresh can change the last comment id, so the list is re-sorted.
                if (rooms.size() > 1) {
                    Collections.sort(rooms, roomComparator);
                }
                eventPublisher.publish(new UserRoomLoadSucceeded(room.id));
            }

            @Override
            public void onFailure() {
                eventPublisher.publish(new UserRoomLoadFailed(room.id));
            }
        });
        eventPublisher.publish(new UserRoomLoadRequested(room.id));
    }

    /**
     * Same as loadRoom, with the mention id and topic id sent along with the room id.
     */
    private void loadRoomFromMention(int mentionId, final Room room, int topicId) {
        agent.loadRoomFromMention(mentionId, room.id, topicId, eventPublisher, new UserRequestResponse<RoomContent>() {
            @Override
            public void onSuccess(RoomContent roomContent) {
                room.update(roomContent);
                if (rooms.size() > 1) {
                    Collections.sort(rooms, roomComparator);
                }
                eventPublisher.publish(new UserRoomLoadSucceeded(room.id));
            }

            @Override
            public void onFailure() {
                eventPublisher.publish(new UserRoomLoadFailed(room.id));
            }
        });
        eventPublisher.publish(new UserRoomLoadRequested(room.id));
    }

    /**
     * Marks the topic read on the server as well as loading it, so a topic opened through
     * selectTopic has its unread count cleared once the server confirms.
     */
    private void loadTopic(final Topic topic) {
        agent.loadTopic(mentionId, topic.id, new UserRequestResponse<TopicContent>() {
            @Override
            public void onSuccess(TopicContent result) {
                topic.update(result);
                eventPublisher.publish(new TopicLoadingSucceeded(topic));
            }

            @Override
            public void onFailure() {
                eventPublisher.publish(new TopicLoadingFailed(topic.id));
            }
        });
        eventPublisher.publish(new TopicLoadingRequested(topic.id));
        // Runs right after the load request without waiting for its answer, so the two requests
        // run independently.
        markTopicAsRead(topic.id);

    }

    /**
     * Marks every mention whose comment id matches a comment held in the topic, publishing one
     * MentionMarkedAsRead per match.
     */
    private void markMentionAsRead(Topic topic) {
        for (Comment c : topic.comments_()) {
            int idc = c.getId();
            for (Mention m : mentionedComments) {
                if (idc == m.getMentionContent().commentId) {
                    m.setHasBeenRead();
                    eventPublisher.publish(new MentionMarkedAsRead());
                }
            }
        }
    }

    /**
     * A topic not held locally is skipped, with no request and no event. The files come back as
     * TopicContent and are merged through update.
     */
    public void loadTopicFiles(final int topicId) {
        Room room = getRoomForTopic(topicId);
        if (room != null) {
            final Topic topic = room.getTopic(topicId);
            agent.loadTopicFiles(topicId, new UserRequestResponse<TopicContent>() {
                @Override
                public void onSuccess(TopicContent result) {
                    topic.update(result);
                    eventPublisher.publish(new UserLoadTopicFilesSucceeded(topicId));
                }

                @Override
                public void onFailure() {
                    eventPublisher.publish(new UserLoadTopicFilesFailed(topicId));
                }
            });
            eventPublisher.publish(new UserLoadTopicFilesRequested(topicId));
        }
    }

    /**
     * Same as loadTopicFiles, for links.
     */
    public void loadTopicLinks(final int topicId) {
        Room room = getRoomForTopic(topicId);
        if (room != null) {
            final Topic topic = room.getTopic(topicId);
            agent.loadTopicLinks(topicId, new UserRequestResponse<TopicContent>() {
                @Override
                public void onSuccess(TopicContent result) {
                    topic.update(result);
                    eventPublisher.publish(new UserLoadTopicLinksSucceeded(topicId));
                }

                @Override
                public void onFailure() {
                    eventPublisher.publish(new UserLoadTopicLinksFailed(topicId));
                }
            });
            eventPublisher.publish(new UserLoadTopicLinksRequested(topicId));
        }
    }

    /**
     * The agent parameter here is the avatar loader and hides the field of the same name. The
     * loaded File is set on the participant object itself.
     */
    public void loadMyAvatars(final Participant participant, ParticipantAvatarLoadAgent agent) {
        agent.loadAvatar(participant, new ParticipantAvatarLoadAgent.LoadCallback() {
            @Override
            public void onSuccess(File loadedAvatar) {
                participant.setAvatar(loadedAvatar);
                eventPublisher.publish(new ParticipantAvatarLoadSucceeded(participant));
            }

            @Override
            public void onFailure() {
                eventPublisher.publish(new ParticipantAvatarLoadFailed(participant));
            }
        });
    }

    /**
     * With latestCommentId 0 or less nothing is sent and the callback is never called. Otherwise
     * the agent's answer is passed straight through, and nothing is stored here.
     */
    public void checkDelayedMessage(int latestCommentId, ManualSyncronizationAgent agent, final ManualSyncronizationAgent.LoadCallback callback) {
        if (latestCommentId > 0) {
            agent.loadDelayedMessage(latestCommentId, new ManualSyncronizationAgent.LoadCallback() {
                @Override
                public void onSuccess(String string) {
                    callback.onSuccess(string);
                }

                @Override
                public void onFailure() {
                    callback.onFailure();
                }
            });
        }
    }
    /**
     * Scoped by activeCompanyId; on success the mention list is rebuilt in full.
     */
    public void loadMentionedComments() {
        agent.loadMentionedComments(activeCompanyId, new UserRequestResponse<List<MentionContent>>() {
            @Override
            public void onSuccess(List<MentionContent> result) {
                updateMentions(result);
                eventPublisher.publish(new UserMentionLoadSuceeded());
            }

            @Override
            public void onFailure() {
                eventPublisher.publish(new UserMentionLoadFailed());
            }
        });
        eventPublisher.publish(new UserMentionLoadRequested());
    }

    /**
     * Builds a fresh list: earlier Mention objects are discarded and new ones are built from the
     * content, the first of any duplicate comment ids is kept, and the result is sorted by comment
     * id, highest first.
     */
    private void updateMentions(List<MentionContent> result) {

        mentionedComments.clear();
        for (MentionContent mc : result) {
            Mention existingMention = getMention(mc.commentId);
            if (existingMention == null) {
                mentionedComments.add(new Mention(mc));
            }
        }

        // The sort runs even for an empty or one-item list, where it changes nothing.
        Collections.sort(mentionedComments,mentionComparator);
    }

    private Mention getMention(int commentId) {
        Mention mention = null;
        for (Mention checkedMention : mentionedComments) {
            if (checkedMention.getMentionContent().commentId == commentId) {
                mention = checkedMention;
                break;
            }
        }
        return mention;
    }

    /**
     * Only reports the room and topic to the server; no event is published and local state is
     * unchanged, whatever the outcome.
     */
    public void selectMention(int roomId, int topicId){
        agent.updateLatestActive(roomId, topicId, new UserRequestResponse<Void>() {
            @Override
            public void onSuccess(Void result) {
                System.out.println("selectMention onSuccess ");
            }
            @Override
            public void onFailure() {
                System.out.println("selectMention onFailure ");
            }
        });
    }

    public void loadCompanies() {
        agent.loadCompanies(new UserRequestResponse<List<CompanyContent>>() {
            @Override
            public void onSuccess(List<CompanyContent> result) {
                // The company list is rebuilt before the event, so listeners read the new list.
                updateCompanies(result);
                eventPublisher.publish(new UserCompanyLoadSucceeded());
            }

            @Override
            public void onFailure() {
                eventPublisher.publish(new UserCompanyLoadFailed());
            }
        });
        eventPublisher.publish(new UserCompanyLoadRequested());
    }

    /**
     * The same clear-then-add pattern as updateParticipants, keyed by company id, so the first of
     * any duplicate ids is kept.
     */
    private void updateCompanies(List<CompanyContent> result) {
        companies.clear();
        for (CompanyContent companyContent : result) {
            Company existingCompany = getCompany(companyContent.getId());
            if (existingCompany == null) {
                companies.add(new Company(companyContent));
            }
        }
    }

    private Company getCompany(int companyId) {
        Company company = null;
        for (Company checkedCompany : companies) {
            if (checkedCompany.getCompanyContent().getId() == companyId) {
                company = checkedCompany;
                break;
            }
        }
        return company;
    }

    /**
     * Overwrites the stored flag with the server's answer, which getStatusPendingApproval then
     * returns.
     */
    public void loadStatusPendingApproval() {
        agent.loadStatusPendingApproval(new UserRequestResponse<Boolean>() {
            @Override
            public void onSuccess(Boolean result) {
                statusPendingApproval = result;
                eventPublisher.publish(new UserStatusPendingApprovalSucceeded());
            }
            @Override
            public void onFailure() {
                eventPublisher.publish(new UserStatusPendingApprovalFailed ());
            }
        });
        eventPublisher.publish(new UserStatusPendingApprovalRequested());
    }


    /**
     * Holder for the current room and topic. User writes the private fields directly, which Java
     * allows for the enclosing class, and other classes can only read them.
     */
    public static class Selected {
        private Room room;
        private Topic topic;

        public Room getRoom() {
            return room;
        }

        public Topic getTopic() {
            return topic;
        }
    }
}
