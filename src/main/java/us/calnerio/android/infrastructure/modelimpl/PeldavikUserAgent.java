/*
 * Turns user actions such as posting comments, managing topics and rooms, loading lists and
 * changing profile data into PeldavikClient requests, and reports each outcome to a
 * UserRequestResponse. Most methods start a worker thread that makes one client call, checks the
 * response status, and posts either onSuccess or onFailure to callbackExecutor. The two room
 * loaders instead start three client calls on further threads and join them with a CountDownLatch.
 * Comment lists are converted from CommentData into Comment objects, flagging each one whose
 * sender email matches the email given at construction. The three fields are set only in the
 * constructor, so every worker thread reads them without change.
 */
package us.calnerio.android.infrastructure.modelimpl;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;

import us.calnerio.android.infrastructure.restclient.CommentData;
import us.calnerio.android.infrastructure.restclient.PeldavikClient;
import us.calnerio.android.infrastructure.restclient.PeldavikResponse;
import us.calnerio.model.Comment;
import us.calnerio.model.CommentCandidate;
import us.calnerio.model.CompanyContent;
import us.calnerio.model.EventPublisher;
import us.calnerio.model.MentionContent;
import us.calnerio.model.Participant;
import us.calnerio.model.RoomCandidate;
import us.calnerio.model.RoomContent;
import us.calnerio.model.TopicCandidate;
import us.calnerio.model.TopicContent;
import us.calnerio.model.TopicFile;
import us.calnerio.model.TopicLink;
import us.calnerio.model.UserAgent;
import us.calnerio.model.UserRequestResponse;

/**
 * Adapts the blocking PeldavikClient calls to the asynchronous UserAgent interface. Every request
 * runs on its own new thread. Results are handed back through callbackExecutor, so callbacks run
 * wherever that executor runs them, not on the worker thread.
 */
public class PeldavikUserAgent implements UserAgent {

    /**
     * Shared by every worker thread this class starts; several requests can be inside client calls
     * at the same time, since nothing in this class serializes them.
     */
    private final PeldavikClient peldavikClient;
    /**
     * Used only when comments are converted: it is the receiver of equals against each
     * CommentData's sender email, which sets the Comment's sent-by-current-user flag.
     */
    private final String currentUserEmail;
    /**
     * Every onSuccess and onFailure call is wrapped in a Runnable and handed to this executor
     * rather than invoked on the worker thread that made the request.
     */
    private final Executor callbackExecutor;

    /**
     * Stores the three collaborators as given, with no checks; no thread is started and no request
     * runs until a UserAgent method is called.
     */
    public PeldavikUserAgent(PeldavikClient peldavikClient, String currentUserEmail, Executor callbackExecutor) {
        this.peldavikClient = peldavikClient;
        this.currentUserEmail = currentUserEmail;
        this.callbackExecutor = callbackExecutor;
    }

    /**
     * Sends the candidate's message, topic id and unique id in one blocking call. Success carries
     * no server data, so the callback receives onSuccess(null).
     */
    @Override
    public void postComment(final CommentCandidate comment, final UserRequestResponse<Void> callback) {
        // A new plain Thread is created and started on each call, with no pool and no limit, so
        // many rapid calls each get their own thread.
        new Thread(new Runnable() {
            @Override public void run() {
                // The candidate's fields are read on the worker thread, not at call time, so the
                // values sent are whatever the fields hold when this line runs.
                PeldavikResponse<Void> response = peldavikClient.postComment(comment.message, comment.topicId, comment.uniqueId);
                // The test is equality with SUCCEEDED, so any other status value, not only FAILED,
                // goes to onFailure.
                if(response.status == PeldavikResponse.Status.SUCCEEDED) {
                    callbackExecutor.execute(new Runnable() {
                        @Override public void run() {
                            callback.onSuccess(null);
                        }
                    });
                } else {
                    callbackExecutor.execute(new Runnable() {
                        @Override public void run() {
                            callback.onFailure();
                        }
                    });
                }

            }
        }).start();
    }

    /**
     * Deletes one comment by its id; SUCCEEDED maps to onSuccess(null), and every other status
     * maps to onFailure.
     */
    @Override
    public void deleteComment(final int commentId, final UserRequestResponse<Void> callback) {
        new Thread(new Runnable() {
            @Override public void run() {
                PeldavikResponse<Void> response = peldavikClient.deleteComment(commentId);
                if(response.status == PeldavikResponse.Status.SUCCEEDED) {
                    callbackExecutor.execute(new Runnable() {
                        @Override public void run() {
                            callback.onSuccess(null);
                        }
                    });
                } else {
                    callbackExecutor.execute(new Runnable() {
                        @Override public void run() {
                            callback.onFailure();
                        }
                    });
                }

            }
        }).start();
    }

    /**
     * Creates a topic in the candidate's room with its title and description. The client answers
     * with a PeldavikResponse<Integer>, but its result is never read: success is reported as
     * onSuccess(null), so the Integer never reaches the caller.
     */
    @Override
    public void createTopic(final TopicCandidate topic, final UserRequestResponse<Void> callback) {
        new Thread(new Runnable() {
            @Override public void run() {
                PeldavikResponse<Integer> response = peldavikClient.createTopic(topic.roomId, topic.title, topic.description);
                if(response.status == PeldavikResponse.Status.SUCCEEDED) {
                    callbackExecutor.execute(new Runnable() {
                        @Override public void run() {
                            callback.onSuccess(null);
                        }
                    });
                } else {
                    callbackExecutor.execute(new Runnable() {
                        @Override public void run() {
                            callback.onFailure();
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * Deletes a topic by id with the same SUCCEEDED-or-failure mapping as deleteComment.
     */
    @Override
    public void deleteTopic(final int topicId, final UserRequestResponse<Void> callback) {
        new Thread(new Runnable() {
            @Override public void run() {
                PeldavikResponse<Void> response = peldavikClient.deleteTopic(topicId);
                if(response.status == PeldavikResponse.Status.SUCCEEDED) {
                    callbackExecutor.execute(new Runnable() {
                        @Override public void run() {
                            callback.onSuccess(null);
                        }
                    });
                } else {
                    callbackExecutor.execute(new Runnable() {
                        @Override public void run() {
                            callback.onFailure();
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * Creates a room from the candidate's name and company_id. Unlike the methods above, the
     * status is tested against FAILED, so every status other than FAILED is treated as success and
     * response.result is passed on as the client returned it.
     */
    @Override
    public void createRoom(final RoomCandidate room, final EventPublisher eventPublisher, final UserRequestResponse<RoomContent> callback) {
        new Thread(new Runnable() {
            @Override public void run() {
                PeldavikResponse<RoomContent> response = peldavikClient.createRoom(room.name, room.company_id);
                if(response.status == PeldavikResponse.Status.FAILED) {
                    callbackExecutor.execute(new Runnable() {
                        @Override public void run() {
                            callback.onFailure();
                        }
                    });
                } else {
                    // This branch handles every non-FAILED status, so the RoomContent handed to
                    // onSuccess is not checked here.
                    callbackExecutor.execute(new Runnable() {
                        @Override public void run() {
                            callback.onSuccess(response.result);
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * Uses the same FAILED-first test as createRoom. The other user's email is added to the client
     * call, while the chat's name and company_id come from the candidate.
     */
    @Override
    public void createPrivateChat(final RoomCandidate room, final String email, final EventPublisher eventPublisher, final UserRequestResponse<RoomContent> callback) {
        new Thread(new Runnable() {
            @Override public void run() {
                PeldavikResponse<RoomContent> response = peldavikClient.createPrivateChat(room.name, room.company_id, email);
                if(response.status == PeldavikResponse.Status.FAILED) {
                    callbackExecutor.execute(new Runnable() {
                        @Override public void run() {
                            callback.onFailure();
                        }
                    });
                } else {
                    callbackExecutor.execute(new Runnable() {
                        @Override public void run() {
                            callback.onSuccess(response.result);
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * Unfollowing is done through the client's deleteRoom call with the room id. Success is
     * reported as onSuccess(null), with no room data.
     */
    @Override
    public void unfollowRoom(final int roomId, final UserRequestResponse<Void> callback) {
        new Thread(new Runnable() {
            @Override public void run() {
                PeldavikResponse<Void> response = peldavikClient.deleteRoom(roomId);
                if(response.status == PeldavikResponse.Status.SUCCEEDED) {
                    callbackExecutor.execute(new Runnable() {
                        @Override public void run() {
                            callback.onSuccess(null);
                        }
                    });
                } else {
                    callbackExecutor.execute(new Runnable() {
                        @Override public void run() {
                            callback.onFailure();
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * Joins a room by the given code. On SUCCEEDED, the RoomContent from the response goes to
     * onSuccess; any other status gives onFailure.
     */
    @Override
    public void joinRoom(final String code, final UserRequestResponse<RoomContent> callback) {
        new Thread(new Runnable() {
            @Override public void run() {
                PeldavikResponse<RoomContent> response = peldavikClient.joinRoom(code);
                if(response.status == PeldavikResponse.Status.SUCCEEDED) {
                    callbackExecutor.execute(new Runnable() {
                        @Override public void run() {
                            callback.onSuccess(response.result);
                        }
                    });
                } else {
                    callbackExecutor.execute(new Runnable() {
                        @Override public void run() {
                            callback.onFailure();
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * Invites the given email into a room. On SUCCEEDED, the Participant returned by the client is
     * passed on unchanged.
     */
    @Override
    public void inviteOther(final int roomId, final String userEmailToInvite, final UserRequestResponse<Participant> callback) {
        new Thread(new Runnable() {
            @Override public void run() {
                PeldavikResponse<Participant> response = peldavikClient.inviteOther(roomId, userEmailToInvite);
                if(response.status == PeldavikResponse.Status.SUCCEEDED) {
                    callbackExecutor.execute(new Runnable() {
                        @Override public void run() {
                            callback.onSuccess(response.result);
                        }
                    });
                } else {
                    callbackExecutor.execute(new Runnable() {
                        @Override public void run() {
                            callback.onFailure();
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * Fetches comments through getLastComments, passing mentionId, topicId and markerCommentId
     * through unchanged. Each CommentData is converted into a Comment on the worker thread before
     * the hop to the executor, so the callback thread only receives the finished list.
     */
    @Override
    public void loadComments(final int mentionId, final int topicId, final int markerCommentId, final UserRequestResponse<List<Comment>> callback) {
        new Thread(new Runnable() {
            @Override public void run() {
                PeldavikResponse<List<CommentData>> response = peldavikClient.getLastComments(mentionId, topicId, markerCommentId);
                if(response.status == PeldavikResponse.Status.SUCCEEDED) {
                    // A fresh list is built on each call; an empty server result yields an empty
                    // list, which is still reported through onSuccess.
                    List<Comment> loadedComments = new ArrayList<>();
                    List<CommentData> commentDatas = response.result;
                    // The loop keeps the order in which the client returned the comments, so the
                    // callback sees them in that same order.
                    for(CommentData commentData : commentDatas) {
                        // String.equals compares exactly and returns false for null. A sender
                        // email that differs from currentUserEmail only in letter case, or a null
                        // senderEmail, therefore leaves the flag false.
                        boolean isSentByCurrentUser = currentUserEmail.equals(commentData.senderEmail);
                        Comment c = new Comment(commentData.id, commentData.commenter, commentData.senderEmail, commentData.message, commentData.postedTime, isSentByCurrentUser, commentData.uniqueId);
                        // The avatar is not a constructor argument; it is stored as an attribute
                        // under the key avatar, so code that shows it must look it up by that key.
                        c.putAttribute("avatar", commentData.avatar);
                        loadedComments.add(c);
                    }

                    // The worker does not touch loadedComments after this point, and the variable
                    // is effectively final, which lets the anonymous Runnable capture it.
                    callbackExecutor.execute(new Runnable() {
                        @Override public void run() {
                            callback.onSuccess(loadedComments);
                        }
                    });
                } else {
                    callbackExecutor.execute(new Runnable() {
                        @Override public void run() {
                            callback.onFailure();
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * Loads mentions for the active company. The client already returns MentionContent objects, so
     * the list is forwarded with no conversion, unlike loadComments.
     */
    @Override
    public void loadMentionedComments(final int activeCompanyId, final UserRequestResponse<List<MentionContent>> callback) {
        new Thread(new Runnable() {
            @Override public void run() {
                PeldavikResponse<List<MentionContent>> response = peldavikClient.getMentionedComments(activeCompanyId);
                if(response.status == PeldavikResponse.Status.SUCCEEDED) {
                    // Held in a final local so the anonymous Runnable can capture it; it is the
                    // same list object the response holds, not a copy.
                    final List<MentionContent> mentionDatas = response.result;
                    callbackExecutor.execute(new Runnable() {
                        @Override public void run() {
                            callback.onSuccess(mentionDatas);
                        }
                    });
                } else {
                    callbackExecutor.execute(new Runnable() {
                        @Override public void run() {
                            callback.onFailure();
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * Takes no request arguments; the client's List<CompanyContent> is handed to onSuccess as
     * returned.
     */
    @Override
    public void loadCompanies(final UserRequestResponse<List<CompanyContent>> callback) {
        new Thread(new Runnable() {
            @Override public void run() {
                PeldavikResponse<List<CompanyContent>> response = peldavikClient.getCompanies();
                if(response.status == PeldavikResponse.Status.SUCCEEDED) {
                    final List<CompanyContent> companyDatas = response.result;
                    callbackExecutor.execute(new Runnable() {
                        @Override public void run() {
                            callback.onSuccess(companyDatas);
                        }
                    });
                } else {
                    callbackExecutor.execute(new Runnable() {
                        @Override public void run() {
                            callback.onFailure();
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * Marks one topic as read by id; success carries no data and is reported as onSuccess(null).
     */
    @Override
    public void markTopicAsRead(final int topicId, final UserRequestResponse<Void> callback) {
        new Thread(new Runnable() {
            @Override public void run() {
                PeldavikResponse<Void> response = peldavikClient.markTopicAsRead(topicId);
                if(response.status == PeldavikResponse.Status.SUCCEEDED) {
                    callbackExecutor.execute(new Runnable() {
                        @Override public void run() {
                            callback.onSuccess(null);
                        }
                    });
                } else {
                    callbackExecutor.execute(new Runnable() {
                        @Override public void run() {
                            callback.onFailure();
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * Lists the rooms of the active company. Both outcomes are tested by name: FAILED gives
     * onFailure and SUCCEEDED gives onSuccess with the list. For any other status value, the
     * thread ends without calling either callback method.
     */
    @Override
    public void loadRooms(final int activeCompanyId, final EventPublisher eventPublisher, final UserRequestResponse<List<RoomContent>> callback) {
        new Thread(new Runnable() {
            @Override public void run() {
                PeldavikResponse<List<RoomContent>> response = peldavikClient.listRooms(activeCompanyId);
                if(response.status == PeldavikResponse.Status.FAILED) {
                    callbackExecutor.execute(new Runnable() {
                        @Override public void run() {
                            callback.onFailure();
                        }
                    });
                } else if (response.status == PeldavikResponse.Status.SUCCEEDED) {
                    final List<RoomContent> roomDatas = response.result;
                    callbackExecutor.execute(new Runnable() {
                        @Override public void run() {
                            callback.onSuccess(roomDatas);
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * Returns at once; a coordinator thread starts three more threads and then waits for them. The
     * callback can receive onSuccess up to three times for one call, each time with a different
     * partial RoomContent. onFailure can then follow some of those successes.
     */
    @Override
    public void loadRoom(final int roomId, final EventPublisher eventPublisher, final UserRequestResponse<RoomContent> callback) {
        new Thread(new Runnable() {
            @Override public void run() {
                // Room info, topics and participants load in parallel; each success is delivered separately,
                // and a failure is reported if any part fails or the wait times out.
                final CountDownLatch latch = new CountDownLatch(3);
                // Slot 0 is room info, slot 1 topics and slot 2 participants. Each slot is written
                // only by its own part's thread, and only ever set to true.
                final boolean[] succeedStatuses = new boolean[3];
                // An all-true reference array. The overall result counts as success only when
                // succeedStatuses matches it in every slot.
                final boolean[] succeedExpectations = new boolean[3];
                Arrays.fill(succeedStatuses, false);
                Arrays.fill(succeedExpectations, true);

                // Each part runs on its own thread so the three client calls overlap; the
                // coordinator thread only waits on the latch.
                new Thread(new Runnable() {
                    @Override public void run() {
                        final PeldavikResponse<RoomContent> response = peldavikClient.getRoomInfo(roomId);
                        if(response.status == PeldavikResponse.Status.SUCCEEDED) {
                            // The flag is set before countDown. The latch makes writes made before
                            // countDown visible to a thread that returns from await after the
                            // count reaches zero.
                            succeedStatuses[0] = true;
                            callbackExecutor.execute(new Runnable() {
                                @Override public void run() {
                                    callback.onSuccess(response.result);
                                }
                            });
                        }
                        // countDown runs after a failed status as well, so a part that gets a
                        // non-SUCCEEDED response still releases the latch instead of forcing the
                        // full wait.
                        latch.countDown();
                    }
                }).start();

                new Thread(new Runnable() {
                    @Override public void run() {
                        final PeldavikResponse<List<TopicContent>> response = peldavikClient.listTopics(roomId);
                        if(response.status == PeldavikResponse.Status.SUCCEEDED) {
                            succeedStatuses[1] = true;
                            // The topics call returns only a list, so this part builds a
                            // RoomContent holding the room id and those topics. Its other fields
                            // keep whatever the RoomContent constructor gives them.
                            final RoomContent rc = new RoomContent(roomId);
                            rc.setTopics(response.result);
                            callbackExecutor.execute(new Runnable() {
                                @Override public void run() {
                                    callback.onSuccess(rc);
                                }
                            });
                        }
                        latch.countDown();
                    }
                }).start();

                new Thread(new Runnable() {
                    @Override public void run() {
                        // Participants arrive wrapped in a RoomContent of their own and are
                        // delivered as a separate onSuccess, independent of the room-info
                        // delivery.
                        final PeldavikResponse<RoomContent> response = peldavikClient.listParticipants(roomId);
                        if(response.status == PeldavikResponse.Status.SUCCEEDED) {
                            succeedStatuses[2] = true;
                            callbackExecutor.execute(new Runnable() {
                                @Override public void run() {
                                    callback.onSuccess(response.result);
                                }
                            });
                        }
                        latch.countDown();
                    }
                }).start();

                try {
                    // await returns after three countDowns or after 60 seconds; its boolean result
                    // is not read, so a timeout only shows through flags still false. For example,
                    // if room info and participants succeed but topics fails, the statuses are
                    // {true, false, true}. Arrays.equals against {true, true, true} is then false,
                    // so onFailure is posted after the two onSuccess calls already queued.
                    latch.await(60L, TimeUnit.SECONDS);
                    if(!Arrays.equals(succeedStatuses, succeedExpectations)) {
                        callbackExecutor.execute(new Runnable() {
                            @Override public void run() {
                                callback.onFailure();
                            }
                        });
                    }
                } catch (InterruptedException e) {
                    // An interrupted wait is reported as onFailure. The three part threads are not
                    // stopped, so they can still post onSuccess later.
                    callbackExecutor.execute(new Runnable() {
                        @Override public void run() {
                            callback.onFailure();
                        }
                    });
                }

            }
        }).start();
    }

    /**
     * Uses the same three-part fan-out, latch and 60-second check as loadRoom. Only the first part
     * differs: it asks getRoomInfoForMention with the mention, room and topic ids, while topics
     * and participants are still listed by roomId alone.
     */
    @Override
    public void loadRoomFromMention(final int mentionId, final int roomId, final int topicId, final EventPublisher eventPublisher, final UserRequestResponse<RoomContent> callback) {
        new Thread(new Runnable() {
            @Override public void run() {
                final CountDownLatch latch = new CountDownLatch(3);
                final boolean[] succeedStatuses = new boolean[3];
                final boolean[] succeedExpectations = new boolean[3];
                Arrays.fill(succeedStatuses, false);
                Arrays.fill(succeedExpectations, true);

                new Thread(new Runnable() {
                    @Override public void run() {
                        // mentionId and topicId reach the client only through this call; the other
                        // two parts use roomId only.
                        final PeldavikResponse<RoomContent> response = peldavikClient.getRoomInfoForMention(mentionId, roomId, topicId);
                        if(response.status == PeldavikResponse.Status.SUCCEEDED) {
                            succeedStatuses[0] = true;
                            callbackExecutor.execute(new Runnable() {
                                @Override public void run() {
                                    callback.onSuccess(response.result);
                                }
                            });
                        }
                        latch.countDown();
                    }
                }).start();

                new Thread(new Runnable() {
                    @Override public void run() {
                        final PeldavikResponse<List<TopicContent>> response = peldavikClient.listTopics(roomId);
                        if(response.status == PeldavikResponse.Status.SUCCEEDED) {
                            succeedStatuses[1] = true;
                            final RoomContent rc = new RoomContent(roomId);
                            rc.setTopics(response.result);
                            callbackExecutor.execute(new Runnable() {
                                @Override public void run() {
                                    callback.onSuccess(rc);
                                }
                            });
                        }
                        latch.countDown();
                    }
                }).start();

                new Thread(new Runnable() {
                    @Override public void run() {
                        final PeldavikResponse<RoomContent> response = peldavikClient.listParticipants(roomId);
                        if(response.status == PeldavikResponse.Status.SUCCEEDED) {
                            succeedStatuses[2] = true;
                            callbackExecutor.execute(new Runnable() {
                                @Override public void run() {
                                    callback.onSuccess(response.result);
                                }
                            });
                        }
                        latch.countDown();
                    }
                }).start();

                try {
                    latch.await(60L, TimeUnit.SECONDS);
                    // The failure rule matches loadRoom: any slot left false, whether from a
                    // failed status or from a part still running at the timeout, produces
                    // onFailure.
                    if(!Arrays.equals(succeedStatuses, succeedExpectations)) {
                        callbackExecutor.execute(new Runnable() {
                            @Override public void run() {
                                callback.onFailure();
                            }
                        });
                    }
                } catch (InterruptedException e) {
                    callbackExecutor.execute(new Runnable() {
                        @Override public void run() {
                            callback.onFailure();
                        }
                    });
                }

            }
        }).start();
    }

    /**
     * A standalone form of loadRoom's third part: one listParticipants call, where a non-SUCCEEDED
     * status gives onFailure directly instead of leaving a flag unset.
     */
    @Override
    public void loadParticipants(final int roomId, final UserRequestResponse<RoomContent> callback) {
        new Thread(new Runnable() {
            @Override public void run() {
                final PeldavikResponse<RoomContent> response = peldavikClient.listParticipants(roomId);
                if(response.status == PeldavikResponse.Status.SUCCEEDED) {
                    callbackExecutor.execute(new Runnable() {
                        @Override public void run() {
                            callback.onSuccess(response.result);
                        }
                    });
                } else {
                    callbackExecutor.execute(new Runnable() {
                        @Override public void run() {
                            callback.onFailure();
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * Loads a topic's comments with the same CommentData-to-Comment conversion as loadComments. It
     * always passes 0 as the marker comment id and wraps the list in a new TopicContent for the
     * topic id instead of returning the bare list.
     */
    @Override
    public void loadTopic(final int mentionId, final int topicId, final UserRequestResponse<TopicContent> callback) {
        new Thread(new Runnable() {
            @Override public void run() {
                // The literal 0 fills getLastComments' marker parameter, so callers cannot choose
                // a marker through this method.
                PeldavikResponse<List<CommentData>> response = peldavikClient.getLastComments(mentionId, topicId, 0);
                if(response.status == PeldavikResponse.Status.SUCCEEDED) {
                    List<Comment> loadedComments = new ArrayList<>();
                    List<CommentData> commentDatas = response.result;
                    // This loop repeats the one in loadComments; a change to how comments are
                    // built, flagged or given attributes has to be made in both places for the two
                    // methods to keep producing the same Comments.
                    for(CommentData commentData : commentDatas) {
                        boolean isSentByCurrentUser = currentUserEmail.equals(commentData.senderEmail);
                        Comment c = new Comment(commentData.id, commentData.commenter, commentData.senderEmail, commentData.message, commentData.postedTime, isSentByCurrentUser, commentData.uniqueId);
                        c.putAttribute("avatar", commentData.avatar);
                        loadedComments.add(c);
                    }

                    // The TopicContent carries only the id and the comments. loadTopicFiles and
                    // loadTopicLinks each return their own separate TopicContent for the same id.
                    final TopicContent tc = new TopicContent(topicId);
                    tc.setComments(loadedComments);

                    callbackExecutor.execute(new Runnable() {
                        @Override public void run() {
                            callback.onSuccess(tc);
                        }
                    });
                } else {
                    callbackExecutor.execute(new Runnable() {
                        @Override public void run() {
                            callback.onFailure();
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * Returns a new TopicContent holding only the topic id and the file list from the client;
     * comments and links are not set on it.
     */
    @Override
    public void loadTopicFiles(final int topicId, final UserRequestResponse<TopicContent> callback) {
        new Thread(new Runnable() {
            @Override public void run() {
                PeldavikResponse<List<TopicFile>> response = peldavikClient.listTopicFiles(topicId);
                if(response.status == PeldavikResponse.Status.SUCCEEDED) {
                    final TopicContent tc = new TopicContent(topicId);
                    tc.setFiles(response.result);
                    callbackExecutor.execute(new Runnable() {
                        @Override public void run() {
                            callback.onSuccess(tc);
                        }
                    });
                } else {
                    callbackExecutor.execute(new Runnable() {
                        @Override public void run() {
                            callback.onFailure();
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * Mirrors loadTopicFiles for links: a new TopicContent with only the topic id and the link
     * list from listTopicLinks.
     */
    @Override
    public void loadTopicLinks(final int topicId, final UserRequestResponse<TopicContent> callback) {
        new Thread(new Runnable() {
            @Override public void run() {
                PeldavikResponse<List<TopicLink>> response = peldavikClient.listTopicLinks(topicId);
                if(response.status == PeldavikResponse.Status.SUCCEEDED) {
                    final TopicContent tc = new TopicContent(topicId);
                    tc.setLinks(response.result);
                    callbackExecutor.execute(new Runnable() {
                        @Override public void run() {
                            callback.onSuccess(tc);
                        }
                    });
                } else {
                    callbackExecutor.execute(new Runnable() {
                        @Override public void run() {
                            callback.onFailure();
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * Sends the new username in one call. On SUCCEEDED, onSuccess receives the String result from
     * the client, not the argument that was passed in.
     */
    @Override
    public void changeUsername(final String newUsername, final UserRequestResponse<String> callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                PeldavikResponse<String> response = peldavikClient.changeUsername(newUsername);
                if(response.status == PeldavikResponse.Status.SUCCEEDED) {
                    callbackExecutor.execute(new Runnable() {
                        @Override
                        public void run() {
                            callback.onSuccess(response.result);
                        }
                    });
                } else {
                    callbackExecutor.execute(new Runnable() {
                        @Override
                        public void run() {
                            callback.onFailure();
                        }
                    });
                }

            }
        }).start();
    }

    /**
     * Both passwords go to the client unchanged in one call. This class does not compare or
     * validate them, and success carries no data.
     */
    @Override
    public void changePassword(final String oldPassword, final String newPassword, final UserRequestResponse<Void> callback) {
        new Thread(new Runnable() {
            @Override public void run() {
                PeldavikResponse<Void> response = peldavikClient.changePassword(oldPassword, newPassword);
                if(response.status == PeldavikResponse.Status.SUCCEEDED) {
                    callbackExecutor.execute(new Runnable() {
                        @Override public void run() {
                            callback.onSuccess(null);
                        }
                    });
                } else {
                    callbackExecutor.execute(new Runnable() {
                        @Override public void run() {
                            callback.onFailure();
                        }
                    });
                }


            }
        }).start();
    }

    /**
     * The File reference is handed to the client unchanged on the worker thread; this class makes
     * no existence or size check before the call.
     */
    @Override
    public void changeAvatar(final File avatar, final UserRequestResponse<Void> callback) {
        new Thread(new Runnable() {
            @Override public void run() {
                PeldavikResponse<Void> response = peldavikClient.changeAvatar(avatar);
                if(response.status == PeldavikResponse.Status.SUCCEEDED) {
                    callbackExecutor.execute(new Runnable() {
                        @Override public void run() {
                            callback.onSuccess(null);
                        }
                    });
                } else {
                    callbackExecutor.execute(new Runnable() {
                        @Override public void run() {
                            callback.onFailure();
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * Takes the avatar as a string, unlike changeAvatar's File, and passes it with the room id.
     * Success is reported as onSuccess(null).
     */
    @Override
    public void changeRoomAvatar(final String urlAvatar, final int roomId, final UserRequestResponse<Void> callback) {
        new Thread(new Runnable() {
            @Override public void run() {
                final PeldavikResponse<Void> response = peldavikClient.changeRoomAvatar(urlAvatar, roomId);
                if(response.status == PeldavikResponse.Status.SUCCEEDED) {
                    callbackExecutor.execute(new Runnable() {
                        @Override
                        public void run() {
                            callback.onSuccess(null);
                        }
                    });
                } else {
                    callbackExecutor.execute(new Runnable() {
                        @Override public void run() {
                            callback.onFailure();
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * Fetches the Participant from getAboutMe and passes it on when the status is SUCCEEDED; any
     * other status gives onFailure.
     */
    @Override
    public void checkAboutMe(final UserRequestResponse<Participant> callback) {
        new Thread(new Runnable() {
            @Override public void run() {
                PeldavikResponse<Participant> response = peldavikClient.getAboutMe();
                if(response.status == PeldavikResponse.Status.SUCCEEDED) {
                    callbackExecutor.execute(new Runnable() {
                        @Override public void run() {
                            callback.onSuccess(response.result);
                        }
                    });
                } else {
                    callbackExecutor.execute(new Runnable() {
                        @Override public void run() {
                            callback.onFailure();
                        }
                    });
                }
            }
        }).start();
    }

    @Override
    public void updateLatestActive(int roomId, int topicId, UserRequestResponse<Void> callback) {
        return;
    }

    /**
     * The Boolean result is forwarded exactly as the client returned it, with no interpretation in
     * this class.
     */
    @Override
    public void loadStatusPendingApproval(final UserRequestResponse<Boolean> callback) {
        new Thread(new Runnable() {
            @Override public void run() {
                PeldavikResponse<Boolean> response = peldavikClient.getStatusPendingApproval();
                if(response.status == PeldavikResponse.Status.SUCCEEDED) {
                    callbackExecutor.execute(new Runnable() {
                        @Override public void run() {
                            callback.onSuccess(response.result);
                        }
                    });
                } else {
                    callbackExecutor.execute(new Runnable() {
                        @Override public void run() {
                            callback.onFailure();
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * Lists a company's contacts through the client's loadContact call. On SUCCEEDED it forwards
     * the List<Participant> unchanged; any other status gives onFailure.
     */
    @Override
    public void loadContactCompany(final int companyId, final UserRequestResponse<List<Participant>> callback) {
        new Thread(new Runnable() {
            @Override public void run() {
                PeldavikResponse<List<Participant>> response = peldavikClient.loadContact(companyId);
                if(response.status == PeldavikResponse.Status.SUCCEEDED) {
                    callbackExecutor.execute(new Runnable() {
                        @Override public void run() {
                            callback.onSuccess(response.result);
                        }
                    });
                } else {
                    callbackExecutor.execute(new Runnable() {
                        @Override public void run() {
                            callback.onFailure();
                        }
                    });
                }
            }
        }).start();
    }
}
