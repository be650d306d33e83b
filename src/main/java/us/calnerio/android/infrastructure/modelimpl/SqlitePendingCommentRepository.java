/*
 * Keeps comments that are waiting to be sent in a local SQLite table, so they can be queued,
 * counted, deleted once handled and read back in the order they were saved. The outer class is the
 * Android open helper and the repository. Each public method gets a readable or writable database
 * from the helper and passes it to a static method of the nested table class, which holds the SQL
 * and turns rows into CommentCandidate objects. Rows are keyed by unique_id, so saving the same
 * comment again replaces its row. Retrieval order comes from a timestamp set from the system clock
 * at save time.
 */
package us.calnerio.android.infrastructure.modelimpl;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

import us.calnerio.model.CommentCandidate;
import us.calnerio.model.repository.PendingCommentRepository;

public class SqlitePendingCommentRepository extends SQLiteOpenHelper implements PendingCommentRepository {

    private static final String DATABASE_NAME = "pending_comments.db";
    /**
     * Raising this value makes onUpgrade run on the next open, and onUpgrade drops the table, so
     * every queued comment is lost.
     */
    private static final int DATABASE_VERSION = 2;

    public SqlitePendingCommentRepository(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void savePendingComment(final CommentCandidate pendingComment) {
        PendingCommmentsTable.savePendingComment(this.getWritableDatabase(), pendingComment);
    }

    @Override
    public void deletePendingComment(final String uniqueId) {
        PendingCommmentsTable.deletePendingComment(this.getWritableDatabase(), uniqueId);
    }

    @Override
    public int count() {
        return PendingCommmentsTable.count(this.getReadableDatabase());
    }

    @Override
    public CommentCandidate getEarliestPendingComment() {
        // Gives null when the table is empty, as getOldestPendingComment shows.
        return PendingCommmentsTable.getOldestPendingComment(this.getReadableDatabase());
    }

    @Override
    public List<CommentCandidate> loadPendingCommentsForTopicId(int topicId) {
        return PendingCommmentsTable.loadPendingCommentsForTopicId(this.getReadableDatabase(), topicId);
    }

    @Override
    public void onCreate(final SQLiteDatabase sqLiteDatabase) {
        PendingCommmentsTable.create(sqLiteDatabase);
    }

    @Override
    public void onUpgrade(final SQLiteDatabase sqLiteDatabase, final int oldVersion, final int newVersion) {
        // Drop must come before create, because the create statement has no "if not exists" and
        // would fail on an existing table. Stored rows are discarded, not migrated.
        PendingCommmentsTable.drop(sqLiteDatabase);
        PendingCommmentsTable.create(sqLiteDatabase);
    }

    /**
     * Every method takes the database as a parameter, so none of them opens or closes the
     * connection.
     */
    static class PendingCommmentsTable {

        /**
         * unique_id is declared unique, which lets CONFLICT_REPLACE in savePendingComment replace
         * an earlier row for the same comment instead of adding a second one. id is an integer
         * primary key, so SQLite assigns it because it is never supplied.
         */
        private static final String CREATE_STATEMENT
            = String.format(
            "create table %s (" +
                "%s integer primary key," +
                "%s text null," +
                "%s integer null," +
                "%s text unique," +
                "%s integer null," +
                "%s integer null" +
            ");",
            "pending_comments",
            "id",
            "message",
            "timestamp",
            "unique_id",
            "room_id",
            "topic_id"
        );

        private static final String DROP_STATEMENT = String.format("drop table if exists %s", "pending_comments");

        static long savePendingComment(SQLiteDatabase db, final CommentCandidate pendingComment) {
            ContentValues values = new ContentValues();
            values.put("message", pendingComment.message);
            // The time of saving is stored, not a value from the candidate. Saving the same
            // comment again resets its timestamp, which moves it behind comments saved in between.
            values.put("timestamp", System.currentTimeMillis());
            values.put("unique_id", pendingComment.uniqueId);
            values.put("room_id", pendingComment.roomId);
            values.put("topic_id", pendingComment.topicId);

            // With CONFLICT_REPLACE, an existing row with the same unique_id is removed and a new
            // row is inserted with a new id. The call returns that row id, or -1 on error.
            long id = db.insertWithOnConflict(
                "pending_comments",
                null,
                values,
                SQLiteDatabase.CONFLICT_REPLACE);
            // A failed insert becomes an unchecked exception, so the caller never gets a normal
            // return for a comment that was not stored.
            if (id == -1) {
            	throw new RuntimeException("Cannot save to local database");
            }
            return id;
        }

        /*
         *  Count how many rows are on PendingComments table.
         */
        static int count(final SQLiteDatabase db) {
            int result = 0;

            String selectQuery = String.format(
                "select count(*) from %s",
                "pending_comments"
            );

            // count(*) always yields exactly one row. result stays 0 only when the cursor is null
            // or empty.
            Cursor c = db.rawQuery(selectQuery, new String[]{});
            if (c != null && c.moveToFirst() ) {
                result = c.getInt(0);
            }
            if (c != null) {
                c.close();
            }

            return result;
        }

        static void deletePendingComment(SQLiteDatabase db, String uniqueId) {
            // A uniqueId with no matching row deletes nothing and raises no error.
            db.delete("pending_comments", "unique_id = ?", new String[] {uniqueId});
        }

        static List<CommentCandidate> loadPendingCommentsForTopicId(SQLiteDatabase db, final int topicId) {
            List<CommentCandidate> pendingComments
                = new ArrayList<CommentCandidate>();
            // Because topicId is an int, the formatted selection is digits only. For example, 42
            // gives "topic_id = 42". Ascending timestamp puts the oldest comment first.
            Cursor c = db.query(
                "pending_comments",
                new String[] {
                    "message",
                    "timestamp",
                    "unique_id",
                    "room_id",
                    "topic_id"
                },
                String.format("%s = %d", "topic_id", topicId),
                null,
                null,
                null,
                "timestamp ASC"
            );
            // When no rows match, the method returns an empty list, never null.
            if ((c != null) && (c.getCount() >= 1)) {
                while (c.moveToNext()) {
                    // Indexes follow the projection order. 0 is message, 2 is unique_id and 3 is
                    // room_id. The timestamp column is not read, and the topic id comes from the
                    // parameter.
                    String message = c.getString(0);
                    String uniqueId = c.getString(2);
                    int roomId = c.getInt(3);
                    CommentCandidate pendingComment
                    	= new CommentCandidate(roomId, topicId, message, uniqueId);
                    pendingComments.add(pendingComment);
                }
            }
            if (c != null) {
                c.close();
            }
            return pendingComments;
        }

        static CommentCandidate getOldestPendingComment(SQLiteDatabase db) {
            CommentCandidate pendingComment = null;    // return null if no row has been selected.

            // Ascending timestamp with a limit of "1" selects a single oldest row. When two rows
            // share the same millisecond, this query does not decide which one is returned.
            Cursor c = db.query(
                "pending_comments",
                new String[] {
                    "message",
                    "timestamp",
                    "unique_id",
                    "room_id",
                    "topic_id"
                },
                null,
                null,
                null,
                null,
                "timestamp ASC",
                "1"
            );
            if ((c != null) && (c.getCount() >= 1)) {
                if (c.moveToFirst()) {
                    String message = c.getString(0);
                    String uniqueId = c.getString(2);
                    int roomId = c.getInt(3);
                    int topicId = c.getInt(4);

                    pendingComment = new CommentCandidate(roomId, topicId, message, uniqueId);
                }
            }
            if (c != null) {
                c.close();
            }
            return pendingComment;
        }

        static void create(SQLiteDatabase db) {
            // Only safe when the table is absent, that is from onCreate or straight after drop.
            db.execSQL(CREATE_STATEMENT);
        }

        static void drop(SQLiteDatabase db) {
            db.execSQL(DROP_STATEMENT);
        }
    }

}
