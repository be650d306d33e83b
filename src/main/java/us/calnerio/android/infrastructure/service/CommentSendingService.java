/*
 * Started service that resends comments left in the pending repository, one at a time and oldest
 * first. onCreate builds a background handler thread that posts each comment and a Controller that
 * asks for the next comment once the event listener reports a connection. Each
 * CommentPostingSucceeded event deletes the sent comment and asks again, and a
 * CommentPostingFailed event stops the Controller. When the repository is empty the service stops
 * itself. If the application lacks the listener or the repository, nothing is set up and every
 * later call does no work.
 */
package us.calnerio.android.infrastructure.service;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Message;
import android.os.Process;

import com.peldavik.android.app.PeldavikApplication;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import us.calnerio.android.infrastructure.eventlistener.PeldavikListener;
import us.calnerio.model.Comment;
import us.calnerio.model.CommentCandidate;
import us.calnerio.model.EventPublisher;
import us.calnerio.model.EventSubscriber;
import us.calnerio.model.event.active.CommentPostingFailed;
import us.calnerio.model.event.passive.CommentPostingSucceeded;
import us.calnerio.model.repository.PendingCommentRepository;

/**
 * A service whose job is to send comments that failed to be sent when user request them.
 * This service will remove a comment from
 * {@link us.calnerio.model.repository.PendingCommentRepository} when it is sent successfully.
 */
public class CommentSendingService extends Service {
    
    /**
     * Both fields are null-checked in onCreate; when either is missing, handler and controller
     * stay null.
     */
    private PeldavikListener eventListener;
    private PendingCommentRepository pendingCommentRepository;
    /**
     * Bound to a background HandlerThread's looper, so postComment runs off the main thread and
     * queued sends run one after another in message order.
     */
    private Handler handler;
    private Controller controller;
    /**
     * Every connection callback this service registers on the listener, kept so onDestroy can
     * unregister exactly these.
     */
    private final List<PeldavikListener.ConnectionCallback> eventListenerConnectionCallbacks
            = new ArrayList<PeldavikListener.ConnectionCallback>();
    
    @Override
    public void onCreate() {
        final PeldavikApplication app = (PeldavikApplication) getApplication();
        this.eventListener = app.getPeldavikListener();
        this.pendingCommentRepository = app.getPendingCommentRepository();
        
        if (eventListener != null && pendingCommentRepository != null) {
            // Background-priority thread whose looper lives until onDestroy quits it.
            HandlerThread handlerThread = new HandlerThread("CommentSendingThread", Process.THREAD_PRIORITY_BACKGROUND);
            handlerThread.start();
            
            handler = new Handler(handlerThread.getLooper()) {
                @Override
                public void handleMessage(Message msg) {
                    // msg.obj is set only by sendNextPendingComment, which always stores a
                    // CommentCandidate there.
                    CommentCandidate commentCandidate = (CommentCandidate) msg.obj;
                    app.getSignedInUser().postComment(commentCandidate, true);
                }
            };
            
            // onNext queues the earliest pending comment or, when none is left, stops the service.
            // Success removes the comment by uniqueId before onNext runs. Failure stops the
            // Controller, so nothing more is queued until it is started again. With two pending
            // comments: the first onNext sends the earliest one, its success deletes it and sends
            // the other, and after the second success the count is 0 and stopSelf ends the
            // service.
            this.controller = new Controller(app.getPeldavikListener(), app.getEventPublisher(), new ControllerCallback() {
                @Override
                public void onNext() {
                    if (hasPendingComment()) {
                        sendNextPendingComment();
                    } else {
                        stopSelf();
                    }
                }

                @Override
                public void onSendingSucceeded(Comment sentComment) {
                    CommentSendingService.this.pendingCommentRepository.deletePendingComment(sentComment.uniqueId);
                }

                @Override
                public void onSendingFailed(Comment unsentComment) {
                    controller.stop();
                }
            });
            
            // Reconnects start the Controller and disconnects stop it; both calls do nothing when
            // it is already in that state, so repeated notifications are harmless.
            addEventListenerConnectionCallback(new PeldavikListener.ConnectionCallback() {
                @Override
                public void onConnected() {
                    controller.start();
                }

                @Override
                public void onDisconnected() {
                    controller.stop();
                }
            });
        }
    }
    
    @Override
    public void onDestroy() {
        // controller is null only when onCreate skipped setup, and handler is then null as well,
        // so this one check guards both.
        if (controller != null) {
            controller.stop();
            // Ends the sending thread that onCreate started for this lifetime.
            handler.getLooper().quit();
        }
        
        PeldavikApplication app = (PeldavikApplication) getApplication();
        // When onCreate skipped setup this list is empty, so the loop body never runs.
        for(PeldavikListener.ConnectionCallback eventListenerConnectionCallback
                : eventListenerConnectionCallbacks) {
            app.getPeldavikListener().unregisterConnectionCallback(eventListenerConnectionCallback);
        }
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Each startService call arrives here; start only acts when the Controller is stopped, so
        // a repeated start during sending does not restart the cycle.
        if (controller != null) {
            controller.start();
        }
        // If the system kills the service, it is not recreated until another start request
        // arrives.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; the service is only started.
        return null;
    }

    private void addEventListenerConnectionCallback(PeldavikListener.ConnectionCallback connectionCallback) {
        eventListener.registerConnectionCallback(connectionCallback);
        eventListenerConnectionCallbacks.add(connectionCallback);
    }

    private boolean hasPendingComment() {
        return pendingCommentRepository.count() > 0;
    }

    private void sendNextPendingComment() {
        // Rechecks the count so getEarliestPendingComment is only called while something is
        // stored.
        if (pendingCommentRepository.count() > 0) {
            CommentCandidate commentCandidate = pendingCommentRepository.getEarliestPendingComment();
            Message msg = handler.obtainMessage();
            msg.obj = commentCandidate;
            // Queued rather than run: the caller returns at once and the post happens on the
            // sending thread.
            handler.sendMessage(msg);
        }
    }

    private interface ControllerCallback {
        public void onNext();
        public void onSendingSucceeded(Comment sentComment);
        public void onSendingFailed(Comment unsentComment);
    }

    /**
     * Runs one sending session. shouldContinue records whether a session is active, and isReady
     * whether that session's first onNext has already fired.
     */
    private class Controller {
        private final PeldavikListener eventListener;
        private final EventPublisher eventPublisher;
        private final AtomicBoolean shouldContinue = new AtomicBoolean(false);
        private final AtomicBoolean isReady = new AtomicBoolean(false);
        /**
         * Subscribers registered for the current session, keyed by identity hash code; only the
         * values are read, in tearDown.
         */
        private final Map<Integer, EventSubscriber<?>> eventSubscribers
                = new ConcurrentHashMap<Integer, EventSubscriber<?>>();
        private final ControllerCallback callback;

        private Controller(PeldavikListener eventListener, EventPublisher eventPublisher, ControllerCallback controllerCallback) {
            this.eventListener = eventListener;
            this.eventPublisher = eventPublisher;
            this.callback = controllerCallback;
        }

        private void start() {
            // compareAndSet makes start and stop idempotent, and of two racing callers only one
            // runs setUp or tearDown.
            if (this.shouldContinue.compareAndSet(false, true)) {
                setUp();
            }
        }

        private void stop() {
            if (this.shouldContinue.compareAndSet(true, false)) {
                tearDown();
            }
        }

        private void setUp() {
            // Sending begins from connectionCallback.onConnected, not here, so nothing is queued
            // until the listener reports a connection to this callback.
            this.eventListener.registerConnectionCallback(connectionCallback);
            addEventSubscriber(new EventSubscriber<CommentPostingSucceeded>() {
                @Override
                public void handleEvent(CommentPostingSucceeded event) {
                    // The comment is deleted before the next one is requested, so onNext does not
                    // pick the comment that was just sent.
                    callback.onSendingSucceeded(event.postedComment);
                    callback.onNext();
                }
            });
            addEventSubscriber(new EventSubscriber<CommentPostingFailed>() {
                @Override
                public void handleEvent(CommentPostingFailed event) {
                    // The service's callback stops the Controller, which unregisters these
                    // subscribers; the comment stays pending.
                    callback.onSendingFailed(event.unpostedComment);
                }
            });
        }

        private void tearDown() {
            eventListener.unregisterConnectionCallback(connectionCallback);
            for(EventSubscriber<?> eventSubscriber : eventSubscribers.values()) {
                this.eventPublisher.unregisterSubsriber(eventSubscriber);
            }
            eventSubscribers.clear();
            // Cleared so the next session's first onConnected fires onNext again.
            isReady.set(false);
        }

        private void addEventSubscriber(EventSubscriber<?> eventSubscriber) {
            this.eventPublisher.registerSubscriber(eventSubscriber);
            this.eventSubscribers.put(System.identityHashCode(eventSubscriber), eventSubscriber);
        }

        private final us.calnerio.android.infrastructure.eventlistener.PeldavikListener.ConnectionCallback connectionCallback
                = new us.calnerio.android.infrastructure.eventlistener.PeldavikListener.ConnectionCallback() {
            @Override
            public void onConnected() {
                // Only the first connection of a session triggers onNext; later ones do nothing,
                // because sending then continues from success events.
                if (isReady.compareAndSet(false, true)) {
                    callback.onNext();
                }
            }

            @Override
            public void onDisconnected() {

            }
        };
    }
}
