/*
 * Fetches a participant's avatar and reports the resulting local file, or a failure, through
 * LoadCallback.
 */
package us.calnerio.model;

import java.io.File;

public interface ParticipantAvatarLoadAgent {

    void loadAvatar(Participant participant, LoadCallback callback);

    interface LoadCallback {

        void onSuccess(File avatarFile);

        void onFailure();
    }

}
