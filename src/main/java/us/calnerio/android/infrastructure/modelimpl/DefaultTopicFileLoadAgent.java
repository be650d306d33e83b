/*
 * Delivers a topic file as a local File, downloading it over HTTP with OkHttp when it isn't on
 * disk yet. loadFile starts a new thread that calls hasProcessed, which only asks whether the path
 * from StoragePolicy exists. It then either reports that path or streams the response body into
 * it. Every callback, whether progress, success or failure, is posted through the HandlerExecutor
 * rather than run on the loading thread.
 */
package us.calnerio.android.infrastructure.modelimpl;

import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;
import com.squareup.okhttp.ResponseBody;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import us.calnerio.android.infrastructure.util.HandlerExecutor;
import us.calnerio.android.infrastructure.util.StoragePolicy;
import us.calnerio.model.TopicFile;
import us.calnerio.model.TopicFileLoadAgent;
import us.calnerio.model.TopicFileLoadCallback;

public class DefaultTopicFileLoadAgent implements TopicFileLoadAgent {

    private final StoragePolicy storagePolicy;
    private final HandlerExecutor callbackExecutor;
    private final OkHttpClient httpClient;

    public DefaultTopicFileLoadAgent(StoragePolicy storagePolicy,
            HandlerExecutor callbackExecutor, OkHttpClient httpClient) {
        this.storagePolicy = storagePolicy;
        this.callbackExecutor = callbackExecutor;
        this.httpClient = httpClient;
    }

    @Override
    public void loadFile(final int topicId, final TopicFile topicFile, final TopicFileLoadCallback<File> callback) {
        // Each call gets its own thread, so the existence check and any network or disk work stay
        // off the caller's thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (hasProcessed(topicId, topicFile))
                    loadLocalFile(topicId, topicFile, callback);
                else downloadFile(topicId, topicFile, callback);
            }
        }).start();
    }

    @Override
    public boolean hasProcessed(int topicId, TopicFile topicFile) {
        // Any exception from StoragePolicy is printed and treated as not yet loaded, which sends
        // loadFile to the download path.
        try {
            File expectedFile = this.storagePolicy.generateTopicFileOutput(topicId, topicFile);
            if (expectedFile.exists())
                return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    private void downloadFile(final int topicId, final TopicFile topicFile, final TopicFileLoadCallback<File> callback) {
        InputStream inputStream = null;
        FileOutputStream fileOutput = null;
        File createdFile = null;
        Response response = null;

        try {

            Request request = new Request.Builder()
                    .url(topicFile.url)
                    .build();

            // execute() blocks this worker thread until the response arrives; a network error
            // throws into the catch below.
            response = this.httpClient.newCall(request).execute();

            // Creates the target file before the status is checked; a failed response or download
            // deletes it again, so hasProcessed never reports a failed load as done.
            final File output =
                    saveFile(topicId, topicFile, null);
            createdFile = output;

            fileOutput = new FileOutputStream(output.getPath());

            // Any status from 200 through 399 counts as success; a 404, for example, deletes the
            // empty file and reports failure.
            if (response.code() >= 200 && response.code() < 400) { // if successful

                ResponseBody responseBody = response.body();
                // contentLength is -1 when the server states no length, which turns off the
                // progress callbacks below.
                final long fileLength = responseBody.contentLength();
                inputStream = responseBody.byteStream();

                byte data[] = new byte[4096];
                long total = 0;
                int count;
                while ((count = inputStream.read(data)) != -1) {
                    total += count;
                    // Copied into a final local because the posted Runnable may run after total
                    // has moved on.
                    final long totalCurrent = total;
                    // publishing the progress....
                    if (fileLength > 0)
                    // only if total length is known
                        this.callbackExecutor.execute(new Runnable() {
                            @Override
                            public void run() {
                                // Percentage received so far: 2048 of 8192 bytes gives
                                // 2048*100/8192 = 25. Multiplying before dividing keeps integer
                                // precision, and the long arithmetic holds large sizes.
                                callback.onProgress((int)(totalCurrent * 100 / fileLength));
                            }
                        });
                    fileOutput.write(data, 0, count);
                }
                fileOutput.flush();

                // Posted after the flush, so the data has been written out when onSuccess receives
                // the file.
                this.callbackExecutor.execute(new Runnable() { // on success downloading
                    @Override
                    public void run() {
                        callback.onSuccess(output);
                    }
                });
            } else {
                output.delete();
                this.callbackExecutor.execute(new Runnable() { // on failed downloading
                    @Override
                    public void run() {
                        callback.onFailure();
                    }
                });
            }
        } catch (Exception e) {
            e.printStackTrace();
            // createdFile is still null when the failure came before saveFile returned, so nothing
            // is deleted in that case.
            if (createdFile != null) createdFile.delete();
            this.callbackExecutor.execute(new Runnable() { // on failed downloading
                @Override
                public void run() {
                    callback.onFailure();
                }
            });
        } finally {
            // Closes the file stream, the body's byte stream and the body; an IOException while
            // closing is ignored, so it never reaches the callback.
            try {
                if (fileOutput != null)
                    fileOutput.close();
                if (inputStream != null)
                    inputStream.close();
                if (response != null)
                    response.body().close();
            } catch (IOException ignored) {
            }

        }
    }

    /**
     * Reports the path StoragePolicy gives without opening the file; hasProcessed has already
     * found that it exists.
     */
    private void loadLocalFile(int topicId, TopicFile topicFile,
            final TopicFileLoadCallback<File> callback) {
        try {
            final File attachmentFile = this.storagePolicy.generateTopicFileOutput(topicId, topicFile);
            this.callbackExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    callback.onSuccess(attachmentFile);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Returns the target File, creating missing parent directories and an empty file, and throws
     * if either can't be created. An existing file is returned as it is; its old contents remain
     * until the caller's FileOutputStream truncates it.
     */
    private File saveFile(int topicId, TopicFile topicFile, byte[] data) throws Exception {
        File output = this.storagePolicy.generateTopicFileOutput(topicId, topicFile);

        // if folder not exists, create
        if (!output.getParentFile().exists()) {
            boolean parentDirectoryIsCreated = output.getParentFile().mkdirs();
            if (!parentDirectoryIsCreated)
                throw new Exception("Couldn't create directory "+output.getParentFile().getAbsolutePath());
        }
        // if file not exists, create
        if (!output.exists()) {
            boolean fileIsCreated = output.createNewFile();
            if (!fileIsCreated)
                throw new Exception("Couldn't create file "+output.getAbsolutePath());
        }
        return output;
    }
}
