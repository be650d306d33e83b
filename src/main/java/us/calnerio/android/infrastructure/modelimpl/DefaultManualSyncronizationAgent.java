/*
 * Implements ManualSyncronizationAgent with a blocking OkHttp GET, run on a fresh thread for each
 * call. The URL is built from the configured base_url and PeldavikClient.LAST_COMMENT_PATH. The
 * result reaches the caller only through callbackExecutor, so callbacks run on whichever thread
 * that executor uses.
 */
package us.calnerio.android.infrastructure.modelimpl;

import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.net.URLEncoder;
import java.util.concurrent.Executor;

import us.calnerio.android.infrastructure.configuration.PeldavikConfiguration;
import us.calnerio.android.infrastructure.restclient.PeldavikClient;
import us.calnerio.model.ManualSyncronizationAgent;

/**
 * Fetches the comments that came after a given comment id, in every room of the user, through the
 * last-comments call with topic 0, and hands the raw JSON ({"results":{"comments":[...]}}) on.
 */
public class DefaultManualSyncronizationAgent implements ManualSyncronizationAgent {

    private final PeldavikConfiguration configuration;
    private final String token;
    private final OkHttpClient httpClient;
    private final Executor callbackExecutor;

    public DefaultManualSyncronizationAgent(PeldavikConfiguration configuration, String token,
            OkHttpClient httpClient, Executor callbackExecutor) {
        this.configuration = configuration;
        this.token = token;
        this.httpClient = httpClient;
        this.callbackExecutor = callbackExecutor;
    }

    /**
     * User.checkDelayedMessage passes the latest stored comment id here.
     */
    @Override
    public void loadDelayedMessage(final int latestCommentId, final LoadCallback callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // The format arguments must match the placeholders of LAST_COMMENT_PATH in
                    // order: 0, the comment id, the token and 0. The token is URL-encoded because
                    // it is placed inside the URL.
                    String url = configuration.getConfiguration("base_url") + "/" + String.format(
                            PeldavikClient.LAST_COMMENT_PATH, 0, latestCommentId, URLEncoder.encode(token, "UTF-8"), 0);
                    Response response = httpClient.newCall(new Request.Builder().url(url).build()).execute();
                    // Status 200 to 399 counts as success. Any other status skips the return, so
                    // it ends in onFailure, the same as an exception.
                    if (response.code() >= 200 && response.code() < 400) {
                        // The body is read on this background thread, because string() still reads
                        // from the network, and only the finished text is handed to the executor.
                        final String message = response.body().string();
                        callbackExecutor.execute(new Runnable() {
                            @Override
                            public void run() {
                                callback.onSuccess(message);
                            }
                        });
                        return;
                    }
                } catch (Exception e) {
                    // The exception only goes to the stack trace; onFailure receives no cause.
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
