package us.calnerio.model;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicInteger;

import us.calnerio.model.event.active.TopicFileLoadFailed;
import us.calnerio.model.event.active.TopicFileLoadProgressed;
import us.calnerio.model.event.active.TopicFileLoadRequested;
import us.calnerio.model.event.active.TopicFileLoadSucceeded;
import us.calnerio.model.event.passive.CommentDeleted;

/**
 * A topic holding comments, files, links, attributes and tags. Equality and hash use only id.
 */
public class Topic {
    public final int id;
    public String title;
    public String description;

    private int unreadCommentsCount;
    private final EventPublisher eventPublisher;
    private Comment firstUnreadComment;
    private boolean containsCallingMessage;

    public int countUnreadComments() {
        return unreadCommentsCount;
    }

    public Comment getFirstUnreadComment() {
        return firstUnreadComment;
    }

    public enum CommentAdditionResult {
        COMMENT_ADDED,
        COMMENT_NOT_ADDED,
        COMMENT_NOT_ADDED_BUT_VALIDATED
    }

    /**
     * Registered duplicates are dropped. A local-only match is upgraded in place when the incoming
     * comment is valid, taking its id, message and posted time; a new comment is inserted and its
     * attachment or link registered.
     */
    public CommentAdditionResult addComment(Comment newComment) {
        CommentStatus status = checkStatus(newComment);
        CommentAdditionResult result;

        if (status == CommentStatus.COMMENT_EXISTS_AND_REGISTERED) {
            result = CommentAdditionResult.COMMENT_NOT_ADDED;
        } else if (status == CommentStatus.COMMENT_EXISTS_LOCAL_ONLY) {
            Comment existingComment = getUnvalidatedComment(
                    newComment.uniqueId,
                    newComment.senderEmail,
                    newComment.getMessage()
            );

            // The match must still be not yet valid; if it was already validated, nothing changes.
            if (existingComment != null && newComment.isValid()) {
                existingComment.markAsPosted(newComment.getId(), newComment.getMessage(), newComment.getPostedTime());
                // Re-sort because the new id can change the comment's position.
                Collections.sort(comments, commentComparator);
                result = CommentAdditionResult.COMMENT_NOT_ADDED_BUT_VALIDATED;
            } else {
                result = CommentAdditionResult.COMMENT_NOT_ADDED;
            }
        } else if (status == CommentStatus.COMMENT_NOT_EXISTS) {
            comments.add(newComment);
            Collections.sort(comments, commentComparator);

            if (newComment.isAttachment()) {
                addFile(newComment.toTopicFile());
            }

            if (newComment.isLink()) {
                addLink(newComment.toTopicLink());
            }

            result = CommentAdditionResult.COMMENT_ADDED;
        } else {
            throw new RuntimeException("Not a valid status for Comment");
        }

        return result;
    }

    public Comment getFirstCommentSince(Date threshold, TimeZone timeZone) {
        Comment result = null;

        for (Comment comment : comments) {
            // Posted times are stored shifted back by the raw offset in generatePendingComment, so
            // it is added back before comparing. Returns the first match in sorted order, or null.
            if (comment.getPostedTime().getTime() + timeZone.getRawOffset() >= threshold.getTime()) {
                result = comment;
                break;
            }
        }

        return result;
    }

    public Comment getComment(int commentId) {
        Comment result = null;

        for (Comment comment : comments) {
            if (comment.getId() == commentId) {
                result = comment;
                break;
            }
        }

        return result;
    }

    /**
     * Removes without publishing CommentDeleted; returns false when no comment has this id.
     */
    public boolean deleteComment(int commentId) {
        Comment toDelete = getComment(commentId);

        boolean deleted;

        if (toDelete == null) {
            deleted = false;
        } else {
            comments.remove(toDelete);
            deleted = true;
        }

        return deleted;
    }

    public TopicFile getTopicFileFromAttachment(Comment comment) {
        TopicFile file = null;

        CommentStatus commentStatus = checkStatus(comment);

        if (commentStatus == CommentStatus.COMMENT_NOT_EXISTS) {
            System.err.println(String.format("Comment with ID: '%d' and message:'%s'doesn't exist in this Topic", comment.getId(), comment.getMessage()));
        } else {
            TopicFile convertedTopicFile = comment.toTopicFile();
            int existingIndex = files.indexOf(convertedTopicFile);
            if (existingIndex == -1) {
                System.err.println(String.format("File '%s' doesn't exist on this Topic", convertedTopicFile.name));
            } else {
                // Returns the instance held in files, which may carry loaded content, rather than
                // the freshly converted one.
                file = files.get(existingIndex);
            }
        }

        return file;
    }

    public boolean hasLoaded(final TopicFile file) {
        return file.isLoaded();
    }

    public void loadFile(final TopicFile file, TopicFileLoadAgent agent) {
        // Does nothing for foreign or already loaded files. The request event follows the agent
        // call, so a synchronous agent reports its outcome first.
        if (!this.files.contains(file)) {
            System.err.println(String.format("This topic doesn't contain file '%s'", file.name));
        } else if (!file.isLoaded()) {
            TopicFileLoadCallback<File> callback = new TopicFileLoadCallback<File>() {
                @Override
                public void onSuccess(File result) {
                    file.setContent(result);
                    addFile(file);
                    eventPublisher.publish(new TopicFileLoadSucceeded(file));
                }

                @Override
                public void onProgress(int percentage) {
                    eventPublisher.publish(new TopicFileLoadProgressed(file, percentage));
                }

                @Override
                public void onFailure() {
                    eventPublisher.publish(new TopicFileLoadFailed(file));
                }
            };

            agent.loadFile(id, file, callback);
            eventPublisher.publish(new TopicFileLoadRequested(file));
        }
    }

    public boolean containsCallingMessage() {
        return containsCallingMessage;
    }

    ////// TOPIC PROPERTIES AND METHODS THAT AS DATA AND LOGIC ////////
    private final List<Comment> comments;
    private final List<TopicFile> files;
    private final List<TopicLink> links;
    private final Map<String, String> attributes;
    private final Map<String, Object> tags;

    /**
     * Valid comments sort by id ascending, for example ids 3 and 7 give -4 so 3 comes first;
     * not-yet-valid ones sort by posted time and come after valid ones.
     */
    private static final Comparator<Comment> commentComparator = new Comparator<Comment>() {
        @Override
        public int compare(Comment o1, Comment o2) {
            int result = 0;

            if (o1.isValid() && o2.isValid()) {
                result = o1.getId() - o2.getId();
            } else if (o1.isNotYetValid() && o2.isNotYetValid()){
                result = o1.getPostedTime().compareTo(o2.getPostedTime());
            } else {
                // the not valid comments go to the end of the list
                result = o1.isNotYetValid()? 1 : o2.isNotYetValid()? -1 : 0;
            }

            return result;
        }
    };

    /**
     * Shared by all topics. decrementAndGet makes the first pending id -101, then -102, keeping
     * them negative.
     */
    private static final AtomicInteger pendingCommentIdGenerator = new AtomicInteger(-100);

    public Topic(int id, String title, String description, int unreadCommentsCount, EventPublisher eventPublisher) {
        this.id = id;
        this.title = title;
        this.description = description;
        this.unreadCommentsCount = unreadCommentsCount;
        this.eventPublisher = eventPublisher;
        firstUnreadComment = null;
        containsCallingMessage = false;

        // Only comments is synchronized; files and links are plain lists.
        comments = Collections.synchronizedList(new ArrayList<Comment>());
        files = new ArrayList<>();
        links = new ArrayList<>();
        attributes = new HashMap<>();
        tags = new HashMap<>();
    }

    void update(final TopicContent anotherTopic) {
        if (anotherTopic.titleIsSet) {
            this.title = anotherTopic.title;
        }

        if (anotherTopic.unreadCommentsCountIsSet) {
            this.unreadCommentsCount = anotherTopic.unreadCommentsCount;
        }

        if (anotherTopic.commentsIsSet) {
            // Sollte immer alle Kommentare die aktuell in dem Topic gespeichert sind mitliefern.
            // Die Kommentare des anderen Topic die noch nicht in dem aktuellen Topic gespeichert sind werden
            // durch dieses Update ergänzt und die bereits vorhandenen verändert.
            // Wenn am Ende der Operation in dem aktuellen Topic noch weitere Kommentare enthalten sind als in dem anderen Topic,
            // dann muss man davon ausgehen, dass sie gelöscht wurden.
            // In diesem Fall muss sie vom Topic gelöscht werden.

            Set<Integer> commentIds = new HashSet<>();

            // Each incoming comment goes through addComment, so duplicates are skipped and
            // matching pending comments are validated.
            for (Comment comment : anotherTopic.comments) {
                addComment(comment);
                commentIds.add(comment.getId());
            }

            // DELETE COMMENTS PART
            Iterator<Comment> it = comments.iterator();
            while (it.hasNext()) {
                Comment currentComment = it.next();

                // Any comment whose id was not supplied is removed, including pending comments
                // that no incoming comment validated. The event carries 0 as its second argument.
                if (!commentIds.contains(currentComment.getId())) {
                    it.remove();
                    eventPublisher.publish(new CommentDeleted(currentComment.getId(), 0));
                }
            }
            // END DELETE COMMENTS PART
        }

        if (anotherTopic.filesIsSet) {
            for (TopicFile file : anotherTopic.files) {
                addFile(file);
            }
        }

        if (anotherTopic.linksIsSet) {
            for (TopicLink link : anotherTopic.links) {
                addLink(link);
            }
        }

        // Recomputed after every update; it leaves the previous value in place when the count is 0
        // or exceeds the number of comments.
        calculateFirstUnreadComment();
    }

    void markAsContainsCallingMessage() {
        this.containsCallingMessage = true;
    }

    void clearMarkContainsCallingMessage() {
        this.containsCallingMessage = false;
    }

    // Decides if a comment should be added or not
    private enum CommentStatus {
        COMMENT_EXISTS_AND_REGISTERED,
        COMMENT_EXISTS_LOCAL_ONLY,
        COMMENT_NOT_EXISTS
    }

    /**
     * uniqueId must be non-null. An empty uniqueId skips the local-only search, so such a comment
     * is either registered or new.
     */
    CommentStatus checkStatus(Comment commentToCheck) {
        boolean commentExistAndRegistered = comments.contains(commentToCheck);

        boolean commentExistsLocalOnly = false;

        if (!commentToCheck.uniqueId.isEmpty() && !commentExistAndRegistered) {
            for (Comment comment : comments) {
                if (comment.uniqueId.equals(commentToCheck.uniqueId)) {
                    commentExistsLocalOnly = true;
                    break;
                }
            }
        }

        CommentStatus status = null;

        if (commentExistAndRegistered) {
            status = CommentStatus.COMMENT_EXISTS_AND_REGISTERED;
        } else if (commentExistsLocalOnly) {
            status = CommentStatus.COMMENT_EXISTS_LOCAL_ONLY;
        } else {
            status = CommentStatus.COMMENT_NOT_EXISTS;
        }

        return status;
    }

    void calculateFirstUnreadComment() {
        if (unreadCommentsCount > 0 && comments.size() >= unreadCommentsCount) {
            // Unread comments are the last ones in sorted order: 10 comments with 3 unread give
            // index 7.
            int firstUnreadCommentIndex = comments.size() - unreadCommentsCount;
            firstUnreadComment = comments.get(firstUnreadCommentIndex);
        }
    }

    void increaseUnreadCommentsCount() {
        unreadCommentsCount++;
    }

    void clearFirstUnreadComment() {
        firstUnreadComment = null;
    }

    void addFile(TopicFile file) {
        if (!files.contains(file)) {
            files.add(file);
        }
    }

    void addLink(TopicLink link) {
        if (!links.contains(link)) {
            links.add(link);
        }
    }

    void markAsRead() {
        // Leaves firstUnreadComment untouched; clearFirstUnreadComment resets it separately.
        this.unreadCommentsCount = 0;
    }

    public void putAttribute(String key, String value) {
        attributes.put(key, value);
    }

    public boolean hasAttribute(String name) {
        return attributes.containsKey(name);
    }

    public String getAttribute(String name) {
        return attributes.get(name);
    }

    public boolean hasTag(String key) {
        return tags.containsKey(key);
    }

    public Object getTag(String key) {
        return tags.get(key);
    }

    public void putTag(String key, Object value) {
        tags.put(key, value);
    }

    public void removeTag(String key) {
        tags.remove(key);
    }

    /**
     * Reuses an unvalidated comment with the same uniqueId, so resending does not create a second
     * pending comment. The new comment is not added to this topic here.
     */
    public Comment generatePendingComment(String senderEmail, String message, String uniqueId) {
        Comment result = getUnvalidatedComment(uniqueId, senderEmail, message);

        if (result == null) {
            // Create a pending comment
            int id = pendingCommentIdGenerator.decrementAndGet();

            long timeStamp = System.currentTimeMillis();
            TimeZone timeZone = TimeZone.getDefault();
            // Stored shifted back by the raw offset; with an offset of +1 hour, 3,600,000 ms are
            // subtracted. getFirstCommentSince adds it back.
            timeStamp = timeStamp - timeZone.getRawOffset();

            result = new Comment(id, "Me", senderEmail, message, new Date(timeStamp), true, uniqueId);
            result.markAsSent();
        }

        return result;
    }

    private Comment getUnvalidatedComment(String uniqueId, String sender, String message) {
        if (!uniqueId.isEmpty()) {
            for (Comment comment : comments) {
                if (comment.uniqueId.equals(uniqueId) && comment.isNotYetValid()) {
                    return comment;
                }
            }
        }

        return null;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + id;
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        Topic other = (Topic) obj;
        if (id != other.id)
            return false;
        return true;
    }

    public List<Comment> comments_() {
        return comments;
    }

    public List<TopicFile> files_() {
        return files;
    }

    public List<TopicLink> links_() {
        return links;
    }

    public Map<String, String> attributes_() {
        return attributes;
    }

    /**
     * The content shares this topic's lists and map rather than copies.
     */
    public TopicContent toTopicContent() {
        TopicContent result = new TopicContent(id);

        result.setTitle(title);
        result.setDescription(description);
        result.setUnreadCommentsCount(unreadCommentsCount);
        result.setFirstUnreadComment(firstUnreadComment);
        result.setComments(comments);
        result.setFiles(files);
        result.setLinks(links);
        result.setAttributes(attributes);

        return result;
    }
}
