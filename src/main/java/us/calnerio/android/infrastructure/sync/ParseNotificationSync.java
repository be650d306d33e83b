/*
 * Reconciles Parse push channel subscriptions with the channelCode attributes of the user's rooms
 * each time the rooms finish loading. The work runs on a new thread: it subscribes to codes the
 * installation lacks and unsubscribes from stored channels that no room has any more. For example,
 * stored channels {a, b} and room codes {b, c} lead to subscribing c and unsubscribing a, while b
 * is left alone.
 */
package us.calnerio.android.infrastructure.sync;

import com.parse.ParseInstallation;
import com.parse.ParsePush;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import us.calnerio.model.EventPublisher;
import us.calnerio.model.EventSubscriber;
import us.calnerio.model.Room;
import us.calnerio.model.User;
import us.calnerio.model.event.active.UserRoomsLoadSucceeded;

public class ParseNotificationSync {

	private final User user;
	private final EventPublisher eventPublisher;
	private final List<EventSubscriber<?>> eventSubscribers;

	public ParseNotificationSync(User user, EventPublisher eventPublisher) {
		this.user = user;
		this.eventPublisher = eventPublisher;
		this.eventSubscribers = new ArrayList<EventSubscriber<?>>();
	}

	public void setUp() {
		addSubscriber(new EventSubscriber<UserRoomsLoadSucceeded>() {
			@Override
			public void handleEvent(UserRoomsLoadSucceeded event) {
				// A fresh thread per event keeps the installation lookup and subscription calls
				// off the publishing thread.
				new Thread(new Runnable() {
					public void run() {
						// The installation has no channel list until one is stored; null is
						// treated as an empty list.
						List<String> parseChannelCodes = ParseInstallation.getCurrentInstallation().getList("channels");
						if (parseChannelCodes == null) {
							parseChannelCodes = new ArrayList<String>();
						}

						final Set<String> currentChannelCodes = new HashSet<String>();
						// Iterates over a copy of the room list; rooms without a channelCode are
						// skipped and never counted as current.
						for (Room r : new ArrayList<Room>(user.getRooms())) {
							if (r.hasAttribute("channelCode")) {
								String channelCode = r.getAttribute("channelCode");
								currentChannelCodes.add(channelCode);
								if (!parseChannelCodes.contains(channelCode)) {
									try {
										// Failures are printed and the loop continues, so one
										// failed channel does not block the others.
										ParsePush.subscribeInBackground(channelCode);
									} catch (Exception e) {
										e.printStackTrace();
									}
								}
							}
						}

						// Stored channels minus current codes leaves exactly those to drop.
						Set<String> unfollowedChannels = new HashSet<String>(parseChannelCodes);
						unfollowedChannels.removeAll(currentChannelCodes);
						for (String c : unfollowedChannels) {
							try {
								ParsePush.unsubscribeInBackground(c);
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}
				}).start();
			}
		});
	}

	public void tearDown() {
		for (EventSubscriber<?> eventSubscriber : eventSubscribers) {
			eventPublisher.unregisterSubsriber(eventSubscriber);
		}
	}

	private void addSubscriber(EventSubscriber<?> eventSubscriber) {
		eventPublisher.registerSubscriber(eventSubscriber);
		eventSubscribers.add(eventSubscriber);
	}
}
