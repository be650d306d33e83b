package us.calnerio.model.repository;

import java.util.List;
import java.util.Set;

import us.calnerio.model.RoomContent;

/**
 * Reads and writes topics from storage.  This may be a traditional database or
 * just files organized into diretories on a file system.
 *
 */
public interface RoomRepository {
	
	/**
	 * Read from storage to the in-memory room object.
	 * @param roomId
	 * @return A room object or null if not found
	 */
	public RoomContent load(int roomId);
	
	/**
	 * Retrieve all rooms from the datastore
	 */
	public List<RoomContent> loadAll();
	
	/**
	 * Saves the room to storage
	 * @param room
	 */
	public void save(RoomContent room);
	
	
	/**
	 * Store the ID of the most recently active comment.  This need not be completely accurate as some slop is acceptable.
	 * @param roomId
	 * @param latestActive
	 */
	public void updateLatestActive(int roomId, int latestActive);

	/**
	 * Deletes a room from storage
	 * @param roomId
	 */
	public void delete(int roomId);

	
	/**
	 * Load all room IDs from the datastore
	 */
	public Set<Integer> loadAllRoomIds();
}
