/*
 * Each uploadFile call runs a blocking multipart POST on its own thread, to base_url plus
 * UPLOAD_TOPIC_FILE_PATH for the candidate's topic. The file part is the streaming body from
 * fileBody, which reads the file in 4096-byte chunks and queues a percentage on callbackExecutor
 * after each chunk. When the server answers, the URL taken from its JSON goes to onSuccess. A bad
 * status or any exception ends in onFailure. Every callback, progress included, runs through
 * callbackExecutor.
 */
package us.calnerio.android.infrastructure.modelimpl;

import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.MultipartBuilder;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import org.json.JSONObject;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.concurrent.Executor;

import okio.BufferedSink;
import us.calnerio.android.infrastructure.configuration.PeldavikConfiguration;
import us.calnerio.android.infrastructure.restclient.PeldavikClient;
import us.calnerio.model.TopicFileCandidate;
import us.calnerio.model.TopicFileUploadAgent;
import us.calnerio.model.TopicFileUploadCallback;

/**
 * Uploads a topic file to the server as multipart form data (parts "token" and "file"), reporting
 * the percentage sent; the server answers {"results":{"url":...}} with the file's URL.
 */
public class DefaultTopicFileUploadAgent implements TopicFileUploadAgent {

    private final PeldavikConfiguration configuration;
    private final String token;
    private final OkHttpClient httpClient;
    private final Executor callbackExecutor;

    public DefaultTopicFileUploadAgent(PeldavikConfiguration configuration, String token,
            OkHttpClient httpClient, Executor callbackExecutor) {
        this.configuration = configuration;
        this.token = token;
        this.httpClient = httpClient;
        this.callbackExecutor = callbackExecutor;
    }

    /**
     * Each call starts a new thread; callbacks are delivered through callbackExecutor.
     */
    @Override
    public void uploadFile(final TopicFileCandidate candidate, final TopicFileUploadCallback<URL> callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    String url = configuration.getConfiguration("base_url") + "/"
                            + String.format(PeldavikClient.UPLOAD_TOPIC_FILE_PATH, candidate.topicId);
                    RequestBody body = new MultipartBuilder()
                            .type(MultipartBuilder.FORM)
                            .addFormDataPart("token", token)
                            .addFormDataPart("file", candidate.file.getName(), fileBody(candidate, callback))
                            .build();
                    // execute() blocks while fileBody.writeTo streams the file, so progress
                    // callbacks are queued before this call returns.
                    Response response = httpClient.newCall(new Request.Builder().url(url).post(body).build()).execute();
                    if (response.code() >= 200 && response.code() < 400) {
                        // A reply that lacks results or url, or holds an invalid URL, throws here.
                        // That is caught and reported as onFailure, even though the bytes were
                        // sent.
                        final URL fileUrl = new URL(new JSONObject(response.body().string())
                                .getJSONObject("results").getString("url"));
                        callbackExecutor.execute(new Runnable() {
                            @Override
                            public void run() {
                                callback.onSuccess(fileUrl);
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

    /** The file's bytes, with the percentage written so far handed to the callback. */
    private RequestBody fileBody(final TopicFileCandidate candidate, final TopicFileUploadCallback<URL> callback) {
        return new RequestBody() {
            @Override
            public MediaType contentType() {
                // Every file is sent as application/octet-stream, whatever its real type.
                return MediaType.parse("application/octet-stream");
            }

            @Override
            public long contentLength() {
                // The length is read from the file as it is now, and File.length() gives 0 for a
                // missing file. Progress is computed against this value.
                return candidate.file.length();
            }

            @Override
            public void writeTo(BufferedSink sink) throws IOException {
                // The file is opened again for each writeTo and closed in finally, even if the
                // sink throws partway.
                InputStream input = new FileInputStream(candidate.file);
                try {
                    byte[] data = new byte[4096];
                    long total = 0;
                    int count;
                    while ((count = input.read(data)) != -1) {
                        sink.write(data, 0, count);
                        total += count;
                        // The multiply uses a long, so large files do not overflow. For a
                        // 10,000-byte file, the chunks bring the total to 4096, 8192 and 10000,
                        // giving 40, 81 and 100. Math.max(1, …) avoids dividing by zero for an
                        // empty file, but an empty file never enters the loop, so it reports no
                        // progress.
                        final int percentage = (int) (total * 100 / Math.max(1, contentLength()));
                        // A new runnable is queued for each chunk, so the caller gets one progress
                        // call per 4096 bytes read, not one per percentage point.
                        callbackExecutor.execute(new Runnable() {
                            @Override
                            public void run() {
                                callback.onProgress(percentage);
                            }
                        });
                    }
                } finally {
                    input.close();
                }
            }
        };
    }
}
