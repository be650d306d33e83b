/*
 * Builds file paths only; nothing here creates directories or files. Every path is resolved
 * against getParentDirectory on each call, so the base can switch between external storage and the
 * cache directory if the mount state changes between calls.
 */
package us.calnerio.android.infrastructure.util;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.net.URLEncoder;

import us.calnerio.model.Participant;
import us.calnerio.model.TopicFile;

/**
 * Decides where topic files and avatars live on disk, under a "Peldavik" folder on external storage
 * or the cache directory.
 */
public class StoragePolicy {

    private final Context context;

    public StoragePolicy(final Context context) {
        this.context = context;
    }

    public File generateTopicFileOutput(final int topicId, final TopicFile topicFile) throws Exception {
        // URL-encoding keeps the name a single path segment; for example "a b/c.pdf" becomes
        // "a+b%2Fc.pdf".
        final String encodedFileName = URLEncoder.encode(topicFile.name, "UTF-8");

        final File topicFilesDirectory = getTopicFilesDirectory(topicId);

        return new File(topicFilesDirectory, encodedFileName);
    }

    public File generateParticipantAvatarOutput(Participant participant) {

        final String url = participant.userAvatarUrl;
        final String originalFileName = url.substring(url.lastIndexOf('/') + 1);
        final String avatarFileName = participant.userEmail + "_" + originalFileName;

        return new File(getAvatarFilesDirectory(), avatarFileName);

    }

    public File getProfilePicture(){
        return new File(getAvatarFilesDirectory(), "peldavik-dp.png") ;
    }

    public File getTopicFilesDirectory(final int topicId) {
        final String topicIdString = String.valueOf(topicId);
        // Topics are bucketed by the last digit of their id: topic 1234 maps to topics/4/1234.
        final String secondDirectoryName = String.valueOf(topicIdString.substring(topicIdString.length()-1, topicIdString.length()));
        final String thirdDirectoryName = String.valueOf(topicIdString);

        final String topicDownloadDirectoryPath = getTopicFilesDirectory().getAbsolutePath() + "/" + secondDirectoryName + "/" + thirdDirectoryName;
        final File topicDownloadDirectory = new File(topicDownloadDirectoryPath);

        return topicDownloadDirectory;
    }

    private File getTopicFilesDirectory() {
        return new File(getParentDirectory(), "topics");
    }

    private File getAvatarFilesDirectory() {
        return new File(getParentDirectory(), "avatars");
    }

    private File getParentDirectory() {
        File writeableDirectory;

        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            writeableDirectory = Environment.getExternalStorageDirectory();
        } else {
            // No external storage mounted: fall back to the app's cache directory
            writeableDirectory = context.getCacheDir();
        }

        // Either source can return null. That case fails with a RuntimeException rather than
        // letting new File(null, ...) produce a relative path.
        if (writeableDirectory == null) {
            throw new RuntimeException("Cannot find writeable directory");
        }

        return new File(writeableDirectory, "Peldavik");
    }

}
