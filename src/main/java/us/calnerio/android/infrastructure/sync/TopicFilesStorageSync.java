/*
 * Mirrors topic file events onto local storage. After a successful upload, the local source file
 * is copied to the path StoragePolicy assigns for that topic and file. When a topic is deleted,
 * its whole file directory is removed. setUp registers both subscribers and records them so
 * tearDown can unregister them.
 */
package us.calnerio.android.infrastructure.sync;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FileUtils;

import us.calnerio.android.infrastructure.util.StoragePolicy;
import us.calnerio.model.EventPublisher;
import us.calnerio.model.EventSubscriber;
import us.calnerio.model.event.active.TopicFileUploadSucceeded;
import us.calnerio.model.event.passive.TopicDeleted;

public class TopicFilesStorageSync {

    private final StoragePolicy storagePolicy;
    private final EventPublisher eventPublisher;
    private final List<EventSubscriber<?>> eventSubscribers;

    public TopicFilesStorageSync(final StoragePolicy storagePolicy, final EventPublisher eventPublisher) {

        this.storagePolicy = storagePolicy;
        this.eventPublisher = eventPublisher;

        this.eventSubscribers = new ArrayList<>();
    }

    public void setUp() {
        addEventSubscriber(new EventSubscriber<TopicFileUploadSucceeded>() {
            @Override public void handleEvent(final TopicFileUploadSucceeded event) {
                try {
                    // The output path comes from the topic id and the uploaded file's result. Any
                    // failure here or in the copy, including a name that cannot be encoded, is
                    // printed and dropped, so the publisher sees no exception.
                    final File output = storagePolicy.generateTopicFileOutput(event.candidate.topicId, event.result);
                    final File originalFile = event.candidate.file;

                    FileUtils.copyFile(originalFile, output);

                } catch (final Exception e) {
                    e.printStackTrace();
                }
            }
        });

        addEventSubscriber(new EventSubscriber<TopicDeleted>() {
            @Override public void handleEvent(final TopicDeleted event) {
                final File topicFileDirectory = storagePolicy.getTopicFilesDirectory(event.topicId);

                try {
                    // A missing directory, or a plain file at that path, is left alone rather than
                    // passed to deleteDirectory.
                    if (topicFileDirectory.exists() && topicFileDirectory.isDirectory()) {
                        FileUtils.deleteDirectory(topicFileDirectory);
                    }
                } catch (final IOException e) {
                    e.printStackTrace();
                }
            }
        });
    }


    public void tearDown() {
        for (final EventSubscriber<?> subscriber: eventSubscribers) {
            eventPublisher.unregisterSubsriber(subscriber);
        }
    }

    private void addEventSubscriber(final EventSubscriber<?> subscriber) {
        eventSubscribers.add(subscriber);
        eventPublisher.registerSubscriber(subscriber);
    }

}
