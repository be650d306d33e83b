/*
 * Extends the remote user agent so that each load first answers from the local repositories and
 * then runs the inherited remote load. Every overridden method starts its own thread and reads the
 * repository there. It posts the local result through the callback executor before calling the
 * superclass, so the same callback receives both answers. updateLatestActive differs: it only
 * updates the local room repository and then reports success.
 */
package us.calnerio.android.infrastructure.modelimpl;

import java.util.List;
import java.util.concurrent.Executor;

import us.calnerio.android.infrastructure.restclient.PeldavikClient;
import us.calnerio.model.Comment;
import us.calnerio.model.EventPublisher;
import us.calnerio.model.RoomContent;
import us.calnerio.model.TopicContent;
import us.calnerio.model.UserRequestResponse;
import us.calnerio.model.repository.CommentRepository;
import us.calnerio.model.repository.RoomRepository;

/**
 * {@link PeldavikUserAgent} that additionally passes data loaded from the <b>local</b>
 * {@link RoomRepository} and {@link CommentRepository} to the respective callbacks.
 */
public class RepositoryBackedPeldavikUserAgent extends PeldavikUserAgent {
    private final static String TAG = RepositoryBackedPeldavikUserAgent.class.getSimpleName();

    /**
     * Kept here as well as passed to the superclass, so the local answers are posted on the same
     * executor as the remote ones.
     */
    private final Executor callbackExecutor;
    private final RoomRepository roomRepository;
    private final CommentRepository commentRepository;
    private int companyId;

    public RepositoryBackedPeldavikUserAgent(PeldavikClient peldavikClient,
            String currentUserEmail, Executor callbackExecutor,
            RoomRepository roomRepository, // local
            CommentRepository commentRepository, // local
            int companyId) {
        super(peldavikClient, currentUserEmail, callbackExecutor);
        this.callbackExecutor = callbackExecutor;
        this.roomRepository = roomRepository;
        this.commentRepository = commentRepository;
        this.companyId = companyId;
    }

    /**
     * The local load and the remote load from the superclass both report to the same callback, so
     * onSuccess is called twice, first with local rooms. Here and in loadRoom and loadTopic the
     * remote load starts once the local answer is queued, so the server's answer comes last and
     * stale local data can't replace it.
     */
    @Override
    public void loadRooms(final int companyId, final EventPublisher eventPublisher,
            final UserRequestResponse<List<RoomContent>> callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Posted even when the repository holds no rooms.
                final List<RoomContent> roomContents = roomRepository.loadAll();
                callbackExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        callback.onSuccess(roomContents);
                    }
                });
                RepositoryBackedPeldavikUserAgent.super.loadRooms(companyId, eventPublisher, callback);
            }
        }).start();
    }

    @Override
    public void loadRoom(final int roomId, final EventPublisher eventPublisher,
            final UserRequestResponse<RoomContent> callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                final RoomContent roomContent = roomRepository.load(roomId);
                // Unlike loadRooms, a room missing locally produces no local callback, so only the
                // remote result arrives.
                if (roomContent != null)
                    callbackExecutor.execute(new Runnable() {
                        @Override
                        public void run() {
                            callback.onSuccess(roomContent);
                        }
                    });
                RepositoryBackedPeldavikUserAgent.super.loadRoom(roomId, eventPublisher, callback);
            }
        }).start();
    }

    @Override
    public void loadTopic(final int mentionId, final int topicId,
            final UserRequestResponse<TopicContent> callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // For an unknown topic the in-memory repository returns null and the SQLite one
                // returns an empty list; either way, the TopicContent is posted carrying that
                // value.
                final List<Comment> comments = commentRepository.loadAllCommentsForTopic(topicId);
                // Only the id and the local comments are set on this TopicContent.
                final TopicContent tc = new TopicContent(topicId);
                tc.setComments(comments);
                callbackExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        callback.onSuccess(tc);
                    }
                });
                // mentionId is passed only to the remote load; the local read uses topicId alone.
                RepositoryBackedPeldavikUserAgent.super.loadTopic(mentionId, topicId, callback);
            }
        }).start();
    }

    @Override
    public void updateLatestActive(final int roomId, final int topicId,
            final UserRequestResponse<Void> callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                roomRepository.updateLatestActive(roomId, topicId);
                callbackExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        // The Void callback receives null once the repository update has returned.
                        callback.onSuccess(null);
                    }
                });
            }
        }).start();
    }
}
