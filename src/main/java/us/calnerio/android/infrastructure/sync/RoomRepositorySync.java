/*
 * Keeps the room repository in step with the user's rooms by listening for domain events. setUp
 * registers one subscriber per event type through addEventSubscriber, which also records it so
 * tearDown can unregister the same instances later. Joined rooms are stored from the event and
 * left rooms are deleted. Topic and comment changes re-save the affected room as it stands in the
 * user's current room list. Bulk and single room loads save rooms unless they are tagged as having
 * come from the repository, and a bulk load also removes stored rooms the user no longer has.
 */
package us.calnerio.android.infrastructure.sync;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import us.calnerio.model.EventPublisher;
import us.calnerio.model.EventSubscriber;
import us.calnerio.model.Room;
import us.calnerio.model.User;
import us.calnerio.model.event.active.UserRoomLoadSucceeded;
import us.calnerio.model.event.active.UserRoomsLoadSucceeded;
import us.calnerio.model.event.passive.CommentPosted;
import us.calnerio.model.event.passive.RoomJoined;
import us.calnerio.model.event.passive.RoomLeft;
import us.calnerio.model.event.passive.TopicAdded;
import us.calnerio.model.event.passive.TopicDeleted;
import us.calnerio.model.event.passive.TopicMarkedAsRead;
import us.calnerio.model.repository.RoomRepository;

public class RoomRepositorySync {

    private final RoomRepository roomRepository;
    private final User user;
    private final EventPublisher eventPublisher;
    /**
     * Every subscriber registered by setUp, kept so tearDown can hand the same instances back to
     * the publisher.
     */
    private final List<EventSubscriber<?>> eventSubscribers;

    public RoomRepositorySync(final RoomRepository roomRepository, final User user, final EventPublisher eventPublisher) {
        this.roomRepository = roomRepository;
        this.user = user;
        this.eventPublisher = eventPublisher;

        this.eventSubscribers = new ArrayList<>();
    }

    /**
     * Each call registers eight new subscribers; calling it again without tearDown registers a
     * second set alongside the first.
     */
    public void setUp() {
        addEventSubscriber(new EventSubscriber<RoomJoined>() {
            @Override public void handleEvent(final RoomJoined event) {
                // Saves the room carried by the event rather than looking it up in the user's
                // list.
                roomRepository.save(event.room.toRoomContent());
            }
        });

        addEventSubscriber(new EventSubscriber<RoomLeft>() {
            @Override public void handleEvent(RoomLeft event) {

                roomRepository.delete(event.roomId);
            }
        });

        addEventSubscriber(new EventSubscriber<TopicAdded>() {
            @Override public void handleEvent(TopicAdded event) {
                // Re-saves the topic's room as it now stands in the user's list; nothing is saved
                // if that room is not there.
                saveRoom(event.topicRoomId);
            }
        });

        addEventSubscriber(new EventSubscriber<TopicDeleted>() {
            @Override public void handleEvent(TopicDeleted event) {
                saveRoom(event.topicRoomId);
            }
        });

        addEventSubscriber(new EventSubscriber<TopicMarkedAsRead>() {
            @Override public void handleEvent(TopicMarkedAsRead event) {
                // The room is found through the topic id; a null result, when no room holds the
                // topic, skips the save.
                final Room room = user.getRoomForTopic(event.topic.id);

                if (room != null) {
                    saveRoom(room.id);
                }
            }
        });

        addEventSubscriber(new EventSubscriber<CommentPosted>() {
            @Override public void handleEvent(final CommentPosted event) {
                // Unlike saveRoom, this does not stop at the first match: every room containing
                // the commented topic is saved.
                final List<Room> rooms = new ArrayList<>(user.getRooms());

                for (final Room room: rooms) {
                    if (room.containsTopic(event.commentTopicId)) {
                        roomRepository.save(room.toRoomContent());
                    }
                }
            }
        });

        // On a background thread, saves every loaded room that did not come from the
        // repository itself and deletes stored rooms the user no longer follows.
        addEventSubscriber(new EventSubscriber<UserRoomsLoadSucceeded>() {
            @Override public void handleEvent(UserRoomsLoadSucceeded event) {
                new Thread(new Runnable() {
                    @Override public void run() {
                        final List<Room> rooms = new ArrayList<>(user.getRooms());
                        // Starts as every stored room id. Each id still held by the user is
                        // removed below, so the set ends up holding only ids to delete. For
                        // example, stored ids {1, 2, 3} and user rooms 1 and 3 leave {2}.
                        final Set<Integer> unfollowedRoomIds = roomRepository.loadAllRoomIds();

                        for (final Room loadedRoom: rooms) {
                            // Room instance has been loaded from RoomRepository.
                            final boolean isCachedRepositoryLoad = loadedRoom.hasTag("dataSource") &&
                                    loadedRoom.getTag("dataSource").toString().equals("roomRepository");

                            // Rooms read back from the repository are not written again, but they
                            // still count as followed in the pruning step below.
                            if (!isCachedRepositoryLoad) {
                                roomRepository.save(loadedRoom.toRoomContent());
                            }

                            unfollowedRoomIds.remove(loadedRoom.id);
                        }

                        for (final Integer unfollowedRoomId: unfollowedRoomIds) {
                            roomRepository.delete(unfollowedRoomId);
                        }
                    }
                }).start();

            }
        });

        addEventSubscriber(new EventSubscriber<UserRoomLoadSucceeded>() {
            @Override public void handleEvent(UserRoomLoadSucceeded event) {
                // Only the first room whose id matches the event is considered; if none matches,
                // nothing is saved.
                final List<Room> rooms = new ArrayList<>(user.getRooms());

                for (final Room room: rooms) {
                    if (room.id == event.roomId) {
                        final boolean isCachedRepositoryLoad = room.hasTag("dataSource") &&
                                room.getTag("dataSource").toString().equals("roomRepository");

                        if (!isCachedRepositoryLoad) {
                            roomRepository.save(room.toRoomContent());
                        }

                        break;
                    }
                }
            }
        });

    }

    /**
     * Unregisters every subscriber that setUp added through addEventSubscriber.
     */
    public void tearDown() {
        for (final EventSubscriber<?> subscriber: eventSubscribers) {
            eventPublisher.unregisterSubsriber(subscriber);
        }
    }

    private void addEventSubscriber(final EventSubscriber<?> subscriber) {
        eventSubscribers.add(subscriber);
        eventPublisher.registerSubscriber(subscriber);
    }

    /**
     * Looks the id up in a snapshot of the user's rooms and saves only the first match; an unknown
     * id does nothing.
     */
    private void saveRoom(final int roomId) {
        final List<Room> rooms = new ArrayList<>(user.getRooms());

        for (final Room room: rooms) {
            if (room.id == roomId) {
                roomRepository.save(room.toRoomContent());
                break;
            }
        }
    }

}
