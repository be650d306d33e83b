/*
 * Implements ParticipantAvatarLoadAgent. For each request, a background thread GETs
 * participant.userAvatarUrl with OkHttp and writes the whole body to the File that
 * StoragePolicy.generateParticipantAvatarOutput returns. It then reports that File to onSuccess,
 * or reports onFailure, both through callbackExecutor, so the caller never runs on the download
 * thread.
 */
package us.calnerio.android.infrastructure.modelimpl;

import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.Executor;

import us.calnerio.android.infrastructure.util.StoragePolicy;
import us.calnerio.model.Participant;
import us.calnerio.model.ParticipantAvatarLoadAgent;

/**
 * Downloads a participant's avatar to the file that StoragePolicy gives for it.
 */
public class DefaultParticipantAvatarLoadAgent implements ParticipantAvatarLoadAgent {

    private final StoragePolicy storagePolicy;
    private final OkHttpClient httpClient;
    private final Executor callbackExecutor;

    public DefaultParticipantAvatarLoadAgent(StoragePolicy storagePolicy, OkHttpClient httpClient,
            Executor callbackExecutor) {
        this.storagePolicy = storagePolicy;
        this.httpClient = httpClient;
        this.callbackExecutor = callbackExecutor;
    }

    /**
     * Each call starts a new thread; callbacks are delivered through callbackExecutor.
     */
    @Override
    public void loadAvatar(final Participant participant, final LoadCallback callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // A null or malformed avatar URL makes the request builder throw, which is
                    // caught below and reported as onFailure.
                    Response response = httpClient.newCall(new Request.Builder().url(participant.userAvatarUrl).build()).execute();
                    // Only statuses 200 to 399 are written to disk. Other statuses skip straight
                    // to onFailure and leave any existing avatar file untouched.
                    if (response.code() >= 200 && response.code() < 400) {
                        final File output = storagePolicy.generateParticipantAvatarOutput(participant);
                        // The result of mkdirs is ignored. If the folder cannot be made, opening
                        // the stream throws and the caller gets onFailure.
                        output.getParentFile().mkdirs();
                        FileOutputStream fileOutput = new FileOutputStream(output);
                        try {
                            // The whole avatar is read into memory with bytes() before it is
                            // written in one call.
                            fileOutput.write(response.body().bytes());
                        } finally {
                            // The stream is closed in finally, so the file handle is released even
                            // when the write throws.
                            fileOutput.close();
                        }
                        callbackExecutor.execute(new Runnable() {
                            @Override
                            public void run() {
                                // The callback receives the same File the bytes were written to.
                                callback.onSuccess(output);
                            }
                        });
                        return;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                callbackExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        callback.onFailure();
                    }
                });
            }
        }).start();
    }
}
