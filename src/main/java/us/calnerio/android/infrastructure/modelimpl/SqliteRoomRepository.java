/*
 * Caches rooms and their topics in a local SQLite database with two tables, where each topic row
 * carries the id of its room. The outer class is the open helper and the repository. Each public
 * operation calls open, works through the two nested wrappers (mostly inside one transaction),
 * then calls close. open and close share one static database handle and a static counter under a
 * lock, so overlapping callers reuse the same handle and it is closed only when the counter
 * returns to zero. Participants and attributes are kept as JSON text, and the wrappers convert
 * them to and from model objects.
 */
package us.calnerio.android.infrastructure.modelimpl;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import us.calnerio.model.EventPublisher;
import us.calnerio.model.Participant;
import us.calnerio.model.RoomContent;
import us.calnerio.model.TopicContent;
import us.calnerio.model.repository.RoomRepository;

public class SqliteRoomRepository extends SQLiteOpenHelper implements RoomRepository {

    @SuppressWarnings("unused")
    private static final String TAG = SqliteRoomRepository.class.getName();
    private static final String DATABASE_NAME = "rooms.db";
    private static final int DATABASE_VERSION = 4;
    /**
     * Holds the number of open calls not yet matched by close. It is static, so it is shared by
     * every instance.
     */
    private static volatile int counter = 0;
    private static final Object LOCK = new Object();
    /**
     * Shared by all instances and assigned only inside open while holding LOCK. Every operation
     * reads it directly after calling open.
     */
    private static volatile SQLiteDatabase sqLiteDatabase;

    private final SQLiteTopicWrapper topicWrapper;
    private final SQLiteRoomWrapper roomWrapper;

    public enum DbAccessType {
        READABLE, WRITABLE
    }

    /**
     * Each call must be paired with exactly one close. The counter rises before the early return,
     * so every call counts even when an open handle is reused. The access type only matters when
     * no handle is open, so a WRITABLE request gets whatever handle is already open.
     */
    public final void open(DbAccessType accessType) {
        synchronized (LOCK)
        {
            counter++;
            if (sqLiteDatabase != null && sqLiteDatabase.isOpen()) return;

            switch (accessType)
            {
                case READABLE:
                    sqLiteDatabase = getReadableDatabase();
                    break;

                case WRITABLE:
                    sqLiteDatabase = getWritableDatabase();
                    break;

                default:
                    throw new IllegalArgumentException("no access type support");
            }
        }
    }

    @Override
    public final void close() {
        synchronized (LOCK)
        {
            counter--;
            if (counter == 0 && sqLiteDatabase != null && sqLiteDatabase.isOpen()) {
                sqLiteDatabase.close();
            }
        }
    }

    public SqliteRoomRepository(Context context, EventPublisher eventPublisher) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        this.roomWrapper = new SQLiteRoomWrapper(eventPublisher);
        this.topicWrapper = new SQLiteTopicWrapper(eventPublisher);
    }

    @Override
    public void save(final RoomContent roomContent) {
        // A null room returns at once without opening the database.
        if (roomContent == null) return;

        open(DbAccessType.WRITABLE);

        // One transaction makes the room row, the topic deletion and the topic inserts commit
        // together. If any step throws, setTransactionSuccessful is skipped and endTransaction
        // rolls everything back. The exception is only printed, so the caller sees a normal
        // return.
        sqLiteDatabase.beginTransaction();
        try {
            this.roomWrapper.saveRoomWithoutTopic(sqLiteDatabase, roomContent);
            // Clearing the room's topics first makes the stored set match the room's list exactly.
            // If the room's topics are not set, saveTopicsForRoom writes nothing, so the room is
            // left with no stored topics.
            this.topicWrapper.deleteTopicsForRoom(sqLiteDatabase, roomContent.id);
            this.topicWrapper.saveTopicsForRoom(sqLiteDatabase, roomContent);
            sqLiteDatabase.setTransactionSuccessful();
        }catch(Exception e){
            e.printStackTrace();
        } finally {
            sqLiteDatabase.endTransaction();
            close();
        }
    }

    public boolean contains(int roomId) {
        boolean result = false;
        open(DbAccessType.READABLE);
        sqLiteDatabase.beginTransaction();
        try {
            // Gives true when a room row with this id exists, whether or not it has topics.
            result = roomWrapper.contains(sqLiteDatabase, roomId);

            sqLiteDatabase.setTransactionSuccessful();
        } finally {
            sqLiteDatabase.endTransaction();
        }
        close();
        return result;
    }

    @Override
    public RoomContent load(final int id) {
        RoomContent r;
        open(DbAccessType.READABLE);
        sqLiteDatabase.beginTransaction();
        try {
            r = this.roomWrapper.loadRoomWithoutTopic(sqLiteDatabase, id);
            // When no room row exists, null is returned. Topics are attached only when at least
            // one is stored, otherwise the room keeps whatever topics its constructor gives it.
            if (r != null) {
                List<TopicContent> topics = this.topicWrapper.loadTopicsForRoom(sqLiteDatabase, id);
                if (topics.size() > 0) {
                    r.setTopics(topics);
                }
            }
            sqLiteDatabase.setTransactionSuccessful();
        } finally {
            sqLiteDatabase.endTransaction();
            close();
        }
        return r;
    }

    @Override
    public List<RoomContent> loadAll() {
        List<RoomContent> result = new ArrayList<RoomContent>();
        open(DbAccessType.READABLE);
        sqLiteDatabase.beginTransaction();
        try {
            // Rooms are loaded without their topics. The order follows iteration over the HashSet,
            // not id order.
            final Set<Integer> roomIds = roomWrapper.getAllRoomIds(sqLiteDatabase);

            for (Integer roomId : roomIds) {
                result.add(roomWrapper.loadRoomWithoutTopic(sqLiteDatabase, roomId));
            }

            sqLiteDatabase.setTransactionSuccessful();
        } finally {
            sqLiteDatabase.endTransaction();
            close();
        }
        return result;
    }

    @Override
    public Set<Integer> loadAllRoomIds() {
        open(DbAccessType.READABLE);
        sqLiteDatabase.beginTransaction();
        Set<Integer> result;
        try {
            result = roomWrapper.getAllRoomIds(sqLiteDatabase);

            sqLiteDatabase.setTransactionSuccessful();
        } finally {
            sqLiteDatabase.endTransaction();
            close();
        }
        return result;
    }

    @Override
    public void delete(int id) {
        open(DbAccessType.READABLE);
        sqLiteDatabase.beginTransaction();
        try {
            // The room row and all its topics are removed in the same transaction, so neither
            // removal is kept if the other fails.
            this.roomWrapper.deleteRoomWithoutTopic(sqLiteDatabase, id);
            this.topicWrapper.deleteTopicsForRoom(sqLiteDatabase, id);
            sqLiteDatabase.setTransactionSuccessful();
        } finally {
            sqLiteDatabase.endTransaction();
            close();
        }
    }


    @Override
    public void updateLatestActive(final int roomId, final int topicId) {
        open(DbAccessType.WRITABLE);
        // Only last_topic_id changes. The result is the number of rows updated, which is 0 when
        // the room is not stored, because update never creates a row.
        long updateLatestActiveResult
            = roomWrapper.updateRoomLatestActive(sqLiteDatabase, roomId, topicId);
        System.out.println("tester update latest active topic on database result :" + updateLatestActiveResult);
        close();
    }

    @Override
    public void onCreate(final SQLiteDatabase sqLiteDatabase) {
        this.roomWrapper.create(sqLiteDatabase);
        this.topicWrapper.create(sqLiteDatabase);
    }

    @Override
    public void onUpgrade(final SQLiteDatabase sqLiteDatabase, final int oldVersion, final int newVersion) {
        // Only the rooms table is dropped and recreated, so stored rooms are lost while the topics
        // table and its rows stay.
        this.roomWrapper.drop(sqLiteDatabase);
        this.roomWrapper.create(sqLiteDatabase);
    }


    /**
     * Holds the SQL and row mapping for the topics table. Topic id is the table's primary key, so
     * one topic id can exist only once across all rooms.
     */
    static class SQLiteTopicWrapper {

        private final EventPublisher eventPublisher;

        SQLiteTopicWrapper(EventPublisher eventPublisher) {
            this.eventPublisher = eventPublisher;
        }

        private final String CREATE_STATEMENT = String.format(
            "create table %s (" +
                "%s integer primary key, " +
                "%s integer, " +
                "%s text null, " +
                "%s text null, " +
                "%s integer null, " +
                "%s text null" +
            ");",
            "topics",
            "id",
            "room_id",
            "title",
            "description",
            "unread_comments_count",
            "attributes"
        );

        private final String DROP_STATEMENT = "drop table if exists topics";

        void saveTopicsForRoom(SQLiteDatabase db, RoomContent room) {
            // When the topic list was never set, no topic rows are written.
            if (!room.topicsIsSet) return;

            // Iterates over a copy, so the loop does not walk the room's own list directly.
            final List<TopicContent> topics = new ArrayList<TopicContent>(room.topics);
            for (TopicContent topicContent : topics) {
                ContentValues values = new ContentValues();
                values.put("id", topicContent.id);
                values.put("room_id", room.id);
                // Unset fields are stored as an empty string or 0 rather than NULL, so reading
                // them back yields those values.
                values.put("title", topicContent.titleIsSet ? topicContent.title : "");
                values.put("description", topicContent.descriptionIsSet ? topicContent.description : "");
                values.put("unread_comments_count", topicContent.unreadCommentsCountIsSet ? topicContent.unreadCommentsCount : 0);

                // Attributes become one JSON object with string values, for example
                // {"color":"red"}. topicContent.attributes is iterated directly, so it must not be
                // null.
                JSONObject attributesJ = new JSONObject();
                for (Map.Entry<String, String> entry : topicContent.attributes.entrySet()) {
                    try {
                        attributesJ.put(entry.getKey(), entry.getValue());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                values.put("attributes", attributesJ.toString());

                long id = db.insertWithOnConflict(
                    "topics",
                    null,
                    values,
                    SQLiteDatabase.CONFLICT_IGNORE
                );
                // Since save first deletes the room's topics, a conflict here comes from the same
                // topic id stored under another room, or from a duplicate in the list. The update
                // then overwrites that row, including its room_id.
                if (id <= 0) {
                    // insert was ignored because the row exists, so update it instead
                    db.updateWithOnConflict(
                        "topics",
                        values,
                        "id = ?",
                        new String[] {
                            String.valueOf(topicContent.id)
                        },
                        SQLiteDatabase.CONFLICT_REPLACE
                    );
                }
            }
        }

        void deleteTopicsForRoom(SQLiteDatabase db, final int roomId) {
            String strRoomId = String.valueOf(roomId);
            // Removes every topic of the room. A room with no topics deletes nothing.
            db.delete("topics", "room_id = ?", new String[] {strRoomId} );

        }

        List<TopicContent> loadTopicsForRoom(SQLiteDatabase db, int roomId) {
            final List<TopicContent> result = new ArrayList<TopicContent>();
            Cursor c = null;
            try {
                // A query exception is printed and leaves c null, so the method returns an empty
                // list.
                c = db.query(
                    "topics",
                    new String[] {
                        "id",
                        "room_id",
                        "title",
                        "description",
                        "unread_comments_count",
                        "attributes"
                    },
                    String.format("%s = %s", "room_id", roomId),
                    null,
                    null,
                    null,
                    null
                );
            }catch(Exception e){
                e.printStackTrace();
            }
            if ((c != null) && (c.getCount() >= 1)) {
                while (c.moveToNext()) {
                    int id = c.getInt(0);
                    String title = c.getString(2);
                    String description = c.getString(3);
                    int unreadCommentsCount = c.getInt(4);
                    String attributes = c.getString(5);
                    Map<String, String> attributesMap = new HashMap<String, String>();
                    try{
                        // If parsing fails partway, the keys added before the failure stay in the
                        // map and the topic is still returned.
                        final JSONObject propertiesJ = new JSONObject(attributes);
                        final Iterator<String> it = propertiesJ.keys();
                        while (it.hasNext()) {
                            final String key = it.next();
                            final String propertyValue = propertiesJ.getString(key);
                            attributesMap.put(key, propertyValue);
                        }
                    }catch(JSONException e){
                        e.printStackTrace();
                    }
                    TopicContent tc = new TopicContent(id);
                    tc.setTitle(title);
                    tc.setDescription(description);
                    tc.setUnreadCommentsCount(unreadCommentsCount);
                    tc.setAttributes(attributesMap);
                    result.add(tc);
                }
                c.close();
            }
            return result;
        }

        void create(SQLiteDatabase db) {
            db.execSQL(CREATE_STATEMENT);
        }

        void drop(SQLiteDatabase db) {
            db.execSQL(DROP_STATEMENT);
        }
    }

    /**
     * Holds the SQL and row mapping for the rooms table. Topics are never touched here.
     */
    static class SQLiteRoomWrapper {

        private final EventPublisher eventPublisher;

        SQLiteRoomWrapper(EventPublisher eventPublisher) {
            this.eventPublisher = eventPublisher;
        }

        private final String CREATE_STATEMENT = String.format(
            "create table %s (" +
                "%s integer primary key, " +
                "%s text null, " +
                "%s text null, " +
                "%s integer null, " +
                "%s integer null, " +
                "%s integer null, " +
                "%s text null" +
            ");",
            "rooms",
            "id",
            "name",
            "participants",
            "last_topic_id",
            "last_comment_id",
            "cached_unread_comments_count",
            "attributes"
        );

        private final String DROP_STATEMENT = "drop table if exists rooms";

        
        long updateRoomLatestActive(SQLiteDatabase db, final int roomId, final int topicId) {
            ContentValues values = new ContentValues();
            values.put("last_topic_id", topicId);
            // The room id is concatenated into the where clause, for example "id = 5". The result
            // is the count of rows changed.
            return db.update("rooms", values, "id = " + roomId, null);
        }

        /**
         * Returns the new row id, or -1 on failure. REPLACE deletes the old row and inserts a
         * whole new one, so participants or attributes that are not set are stored as NULL instead
         * of keeping their earlier values.
         */
        long saveRoomWithoutTopic(SQLiteDatabase db, final RoomContent room) {
            ContentValues values = new ContentValues();
            values.put("id", room.id);
            values.put("name", room.name);
            values.put("last_topic_id", room.lastTopicId);
            values.put("last_comment_id", room.lastCommentId);
            values.put("cached_unread_comments_count", room.cachedUnreadCommentsCountIsSet ? room.cachedUnreadCommentsCount : 0);

            if (room.participantsIsSet) {
                // Each participant becomes an object with userEmail, userName and userAvatarUrl.
                // is_registered is not written, so reading it back always falls to the default
                // true.
                JSONArray participantsJ = new JSONArray();
                for (Participant participant : room.participants) {
                    try {
                        JSONObject participantJ = new JSONObject();
                        participantJ.put("userEmail", participant.userEmail);
                        participantJ.put("userName", participant.userName);
                        participantJ.put("userAvatarUrl", participant.userAvatarUrl);
                        participantsJ.put(participantJ);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                values.put("participants", participantsJ.toString());
            }

            if (room.attributesIsSet) {
                JSONObject attributesJ = new JSONObject();
                for (Map.Entry<String, String> entry : room.attributes.entrySet()) {
                    try {
                        attributesJ.put(entry.getKey(), entry.getValue());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                values.put("attributes", attributesJ.toString());
            }

            return db.insertWithOnConflict(
                "rooms",
                null,
                values,
                SQLiteDatabase.CONFLICT_REPLACE);
        }


        void deleteRoomWithoutTopic(SQLiteDatabase db, final int roomId) {
            String strRoomId = String.valueOf(roomId);
            db.delete("rooms", "id = ?", new String[] {strRoomId});
        }

        RoomContent loadRoomWithoutTopic(SQLiteDatabase db, int id) {
            RoomContent r;
            Cursor c = db.query(
                "rooms",
                new String[] {
                    "id",
                    "name",
                    "participants",
                    "last_topic_id",
                    "last_comment_id",
                    "cached_unread_comments_count",
                    "attributes"
                },
                String.format("%s = %s", "id", id),
                null, null, null, null);
            // No matching row gives null.
            if (c.getCount() < 1) {
                r = null;
            }
            else {
                c.moveToFirst();

                String name = c.getString(1);
                String participantsJStr = c.getString(2);
                List<Participant> participants = new ArrayList<Participant>();
                try {
                    // getString throws JSONException when a key is missing. Parsing then stops,
                    // and the participants read before the failing entry are kept.
                    final JSONArray participantsJ = new JSONArray(participantsJStr);
                    for (int i = 0; i < participantsJ.length(); ++i) {
                        final JSONObject participantJ = participantsJ.getJSONObject(i);
                        final Participant rp = new Participant(
                            participantJ.getString("userName"),
                            participantJ.getString("userEmail"),
                            participantJ.getString("userAvatarUrl"),
                            // set default value for is_registered
                            // assumed older userEmail is registered
                            participantJ.optBoolean("is_registered", true));

                        participants.add(rp);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                int lastTopicId = c.getInt(3);
                int lastCommentId = c.getInt(4);
                int cachedUnreadCommentsCount = c.getInt(5);

                String properties = c.getString(6);
                Map<String, String> attributes = new HashMap<>();
                try {
                    // Like the topic attributes, a parse failure keeps the keys read so far and
                    // still builds the room.
                    final JSONObject propertiesJ = new JSONObject(properties);
                    final Iterator<String> it = propertiesJ.keys();
                    while (it.hasNext()) {
                        final String key = it.next();
                        final String propertyValue = propertiesJ.getString(key);
                        attributes.put(key, propertyValue);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                r = new RoomContent(id);
                r.setName(name);
                r.setLastTopicId(lastTopicId);
                r.setLastCommentId(lastCommentId);
                r.setCachedUnreadCommentsCount(cachedUnreadCommentsCount);
                r.setParticipants(participants);
                r.setAttributes(attributes);

                c.close();
            }

            return r;
        }



        boolean contains(SQLiteDatabase db, final int roomId) {
            boolean exists = true;
            // The id is bound as a parameter, and any matching row makes the result true.
            Cursor c = db.rawQuery("SELECT * FROM rooms WHERE id = ?", new String[]{String.valueOf(roomId)});
            if (c.getCount() < 1) {
                exists = false;
            }
            c.close();
            return exists;
        }

        Set<Integer> getAllRoomIds(SQLiteDatabase db) {
            final Set<Integer> result = new HashSet<Integer>();

            // Gives an empty set when the table has no rows. Ids are unique because id is the
            // primary key.
            Cursor c = db.rawQuery("SELECT id FROM rooms", null);
            if (c.moveToFirst()) {
                do {
                    result.add(c.getInt(0));
                } while (c.moveToNext());
            }
            c.close();

            return result;
        }

        void create(SQLiteDatabase db) {
            // Only valid when the rooms table does not exist, from onCreate or after drop.
            db.execSQL(CREATE_STATEMENT);
        }



        void drop(SQLiteDatabase db) {
            db.execSQL(DROP_STATEMENT);
        }
    }
}
