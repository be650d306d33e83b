/*
 * Keeps rooms in a HashMap keyed by their id; saving a room with an id already present replaces
 * the earlier room.
 */
package us.calnerio.android.infrastructure.modelimpl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import us.calnerio.model.RoomContent;
import us.calnerio.model.repository.RoomRepository;

public class InMemoryRoomRepository implements RoomRepository {
    private final Map<Integer, RoomContent> rooms = new HashMap<>();

    @Override
    public void save(RoomContent room) {
        rooms.put(room.id, room);
    }

    @Override
    public RoomContent load(int roomId) {
        return rooms.get(roomId);
    }

    public boolean contains(int roomId) {
        return rooms.containsKey(roomId);
    }

    @Override
    public List<RoomContent> loadAll() {
        // A new list, so callers can change it without touching the map.
        return new ArrayList<>(rooms.values());
    }

    @Override
    public Set<Integer> loadAllRoomIds() {
        // Returns the map's live key view: later saves and deletes show up in it, and removing an
        // id from it removes that room.
        return rooms.keySet();
    }

    @Override
    public void delete(int roomId) {
        rooms.remove(roomId);
    }

    @Override
    public void updateLatestActive(int roomId, int topicId) {

    }
}
