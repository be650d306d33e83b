/*
 * Lookup keyed by a comment id that reports the loaded message text, or a failure, through
 * LoadCallback.
 */
package us.calnerio.model;

public interface ManualSyncronizationAgent {

    void loadDelayedMessage(int latestCommentId, LoadCallback callback);

    interface LoadCallback {

        void onSuccess(String message);

        void onFailure();
    }
}
