/*
 * Stores comments in a SQLite table through SQLiteOpenHelper, which opens the database and calls
 * onCreate or onUpgrade as needed. The outer class only obtains a readable or writable database
 * and forwards each repository call to the nested SqliteCommentWrapper. The wrapper owns the
 * schema, the SQL and the mapping between Comment objects and rows. Comments are keyed by their
 * id, so saving a comment again replaces its row, and attributes travel as one JSON text column.
 */
package us.calnerio.android.infrastructure.modelimpl;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import us.calnerio.model.Comment;
import us.calnerio.model.repository.CommentRepository;

public class SqliteCommentRepository extends SQLiteOpenHelper implements CommentRepository {
    /**
     * Raising this makes onUpgrade drop and recreate the table, which discards every cached
     * comment.
     */
    private static final int DATABASE_VERSION = 2;
    private static final String DATABASE_NAME = "comments.db";

    /**
     * Static, so it is shared by all instances and holds the email passed to the most recently
     * constructed one.
     */
    public static String email;

    private final SqliteCommentWrapper commentWrapper;

    public SqliteCommentRepository(Context context, String email) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        SqliteCommentRepository.email = email;
        this.commentWrapper = new SqliteCommentWrapper();
    }

    @Override
    public List<Comment> loadAllCommentsForTopic(int topicId) {
        SQLiteDatabase db = getReadableDatabase();
        List<Comment> comments = new ArrayList<>();
        // Returns at most the 20 comments with the highest ids for the topic, because the wrapper
        // sorts by id descending with this limit.
        return commentWrapper.loadAllCommentsForTopic(db, topicId, "20");
    }

    @Override
    public void saveComments(List<Comment> comments, int topicId) {
        // Iterates a snapshot, so changes to the caller's list after this copy don't affect the
        // loop. Each insert runs on its own with no enclosing transaction, so a failing row throws
        // after earlier rows are already stored.
        List<Comment> commentsCopy = new ArrayList<>(comments);
        SQLiteDatabase db = getWritableDatabase();
        for (Comment comment : commentsCopy) {
            commentWrapper.saveComment(db, comment, topicId);
        }
    }

    @Override
    public void saveComment(Comment comment, int topicId) {
        SQLiteDatabase db = getWritableDatabase();
        commentWrapper.saveComment(db, comment, topicId);
    }

    @Override
    public void deleteComment(int commentId) {
        SQLiteDatabase db = getWritableDatabase();
        commentWrapper.deleteComment(db, commentId);
    }

    @Override
    public void deleteAllComentsOnTopic(int topicId) {
        SQLiteDatabase db = getWritableDatabase();
        commentWrapper.deleteAllCommentsOnTopic(db, topicId);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        this.commentWrapper.create(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Old rows are not migrated: the table is dropped and rebuilt empty.
        this.commentWrapper.drop(db);
        this.commentWrapper.create(db);
    }

    @Override
    public int getLatestCommentId() {
        SQLiteDatabase db = getWritableDatabase();
        return commentWrapper.latestCommentId(db);
    }

    /**
     * Holds the table layout and all SQL for the comments table; each method takes the database
     * from the caller and keeps no reference to it.
     */
    static class SqliteCommentWrapper {
        private static final String TABLE_NAME = "comments";
        private static final String ID = "id";
        private static final String COMMENTER = "commenter";
        private static final String SENDER_EMAIL = "sender_email";
        private static final String MESSAGE = "message";
        private static final String POSTED_TIME = "posted_time";
        private static final String IS_SENT_BY_CURRENT_USER = "is_sent_by_current_user";
        private static final String UNIQUE_ID = "unique_id";
        private static final String TOPIC_ID = "topic_id";
        private static final String ATTRIBUTES = "attributes";

        /**
         * id is the integer primary key, so it also serves as the SQLite row id and as the
         * conflict target for inserts. posted_time holds epoch milliseconds, and
         * is_sent_by_current_user holds 1 or 0.
         */
        private static final String CREATE_STATEMENT = String
                .format("create table %s (" +
                                "%s integer primary key,"+
                                "%s text null,"+
                                "%s text null,"+
                                "%s text null,"+
                                "%s integer null,"+
                                "%s integer null,"+
                                "%s text null,"+
                                "%s integer null,"+
                                "%s text null" +
                                ");",
            TABLE_NAME,
            ID,
            COMMENTER,
            SENDER_EMAIL,
            MESSAGE,
            POSTED_TIME,
            IS_SENT_BY_CURRENT_USER,
            UNIQUE_ID,
            TOPIC_ID,
            ATTRIBUTES);

        private static final String DROP_STATEMENT = String.format("drop table if exists %s", TABLE_NAME);


        long saveComment(SQLiteDatabase db, Comment comment, int topicId) {
            ContentValues v = new ContentValues();
            // A failed field read is only printed; the row is still inserted with whatever values
            // were put. A comment without a posted time is stored without one.
            try {
                v.put(ID, comment.getId());
                v.put(COMMENTER, comment.commenter);
                v.put(SENDER_EMAIL, comment.senderEmail);
                v.put(MESSAGE, comment.getMessage());
                v.put(POSTED_TIME, comment.getPostedTime() == null ? null : comment.getPostedTime().getTime());
                v.put(IS_SENT_BY_CURRENT_USER, comment.isSentByCurrentUser ? 1 : 0);
                v.put(UNIQUE_ID, comment.uniqueId);
                v.put(TOPIC_ID, topicId);
            } catch (Exception e) {
                e.printStackTrace();
            }

            try {
                JSONObject attributesJ = new JSONObject();
                // Each attribute becomes one string property of a flat JSON object; a
                // JSONException leaves the attributes column unset.
                for (Map.Entry<String, String> entry : comment.attributes_().entrySet()) {
                    attributesJ.put(entry.getKey(), entry.getValue());
                }
                v.put(ATTRIBUTES, attributesJ.toString());
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // CONFLICT_REPLACE removes any row with the same id before inserting, so re-saving a
            // comment overwrites it. The returned row id equals the comment id.
            long id = db.insertWithOnConflict(TABLE_NAME, null, v, SQLiteDatabase.CONFLICT_REPLACE);
            // SQLite reports a failed insert as -1; it is turned into an unchecked exception so
            // the failure reaches the caller instead of being returned as a value.
            if (id == -1) throw new RuntimeException("Cannot save to local database");
            return id;
        }

        int latestCommentId(SQLiteDatabase db) {
            // Picks the comment with the latest posted_time, not the highest id; an empty table
            // gives -1 below.
            String query = "SELECT id FROM comments ORDER BY posted_time DESC limit 1";
            Cursor c = db.rawQuery(query, null);
            try {
                c.moveToFirst();
                if (c == null || c.getCount() < 1) {
                    return -1;
                } else {
                    return c.getInt(0);
                }
            } finally {
                c.close();
            }
        }

        /**
         * limit is passed to SQLite as text, for example "20"; rows come highest id first.
         */
        List<Comment> loadAllCommentsForTopic(SQLiteDatabase db, int topicId, String limit) {
            List<Comment> comments = new ArrayList<>();
            Cursor c = db.
                    query(TABLE_NAME,
                            new String[] {
                                ID,
                                COMMENTER,
                                SENDER_EMAIL,
                                MESSAGE,
                                POSTED_TIME,
                                IS_SENT_BY_CURRENT_USER,
                                UNIQUE_ID,
                                TOPIC_ID,
                                ATTRIBUTES
                            },
                            String.format("%s = %s", TOPIC_ID, topicId), null, null, null, "id DESC", limit);
            // With no matching rows an empty list is returned, never null.
            if (c == null || c.getCount() < 1) {
                if (c != null) c.close();
                return comments;
            }

            while(c.moveToNext()) {
                // Column 7 is topic_id in the projection above; a mismatch closes the cursor and
                // throws.
                if (c.getInt(7) != topicId) {
                    c.close();
                    throw new RuntimeException("Loaded topicId is not the same as requested");
                }

                int id = c.getInt(0);
                String commenter = c.getString(1);
                String senderEmail = c.getString(2);
                String message = c.getString(3);
                // Column 4 holds posted_time in milliseconds, which is turned back into a Date.
                Date postedTime = new Date(c.getLong(4));
                // Any non-zero value reads as true.
                boolean isSentByCurrentUser = c.getInt(5) != 0 ? true : false;
                String uniqueId = c.getString(6);

                final Comment comment = new Comment(id,
                        commenter,
                        senderEmail,
                        message,
                        postedTime,
                        isSentByCurrentUser,
                        uniqueId);

                try {
                    // Column 8 holds the JSON written by saveComment; a parse failure is printed,
                    // and the comment is kept without attributes.
                    JSONObject propertiesJ = new JSONObject(c.getString(8));
                    Iterator<String> it = propertiesJ.keys();

                    while(it.hasNext()) {
                        String key = it.next();
                        comment.putAttribute(key, propertiesJ.getString(key));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                comments.add(comment);
            }
            c.close();
            return comments;
        }

        void deleteComment(SQLiteDatabase db, int commentId) {
            // Removes the row whose id matches; an unknown id deletes nothing.
            db.delete(TABLE_NAME, "id = ?", new String[] { String.valueOf(commentId)});
        }

        void deleteAllCommentsOnTopic(SQLiteDatabase db, int topicId) {
            // Removes every row of the topic, whatever limit was used when loading.
            db.delete(TABLE_NAME, "topic_id = ?", new String[] { String.valueOf(topicId) });
        }

        void create(SQLiteDatabase db) {
            db.execSQL(CREATE_STATEMENT);
        }

        /**
         * The "if exists" clause lets onUpgrade run even if the table was never created.
         */
        void drop(SQLiteDatabase db) {
            db.execSQL(DROP_STATEMENT);
        }
    }
}
