/*
 * Keeps subscribers grouped by the class name of the event type they declare, and hands each
 * published event to the subscribers stored under that event's runtime class name.
 * registerSubscriber finds the name by reflection on the subscriber's class. unregisterSubsriber
 * removes a subscriber by identity. publish calls handleEvent synchronously on the caller's
 * thread.
 */
package us.calnerio.android.infrastructure.modelimpl;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import us.calnerio.model.Event;
import us.calnerio.model.EventPublisher;
import us.calnerio.model.EventSubscriber;

/**
 * Default implementation of {@link EventPublisher}.
 */
public class DefaultEventPublisher implements EventPublisher {

    /**
     * The outer key is an event class name and the inner key is the subscriber's identity hash, so
     * registering the same object twice keeps a single entry.
     */
    private final Map<String, Map<Integer, EventSubscriber<? super Event>>> subscribersMap =
            new ConcurrentHashMap<>(16, 0.9f, 1);

    @Override
    public <T extends Event> void registerSubscriber(EventSubscriber<T> subscriber) {
        // Reads the first interface that the subscriber's own class implements; it must be
        // parameterized, or the cast below throws ClassCastException.
        Type t = subscriber.getClass().getGenericInterfaces()[0];
        ParameterizedType pt = (ParameterizedType)t;
        Type tArg = pt.getActualTypeArguments()[0];

        // Type.toString of a class gives "class" followed by its binary name, so a type argument
        // printed as "class a.b.Msg" yields "a.b.Msg", the key publish later matches.
        String eventClassName = tArg.toString().split(" ")[1];

        if (!this.subscribersMap.containsKey(eventClassName)) {
            Map<Integer, EventSubscriber<? super Event>> newSubscribers =
                    new ConcurrentHashMap<>();
            this.subscribersMap.put(eventClassName, newSubscribers);
        }

        Map<Integer, EventSubscriber<? super Event>> subscriberMap =
                this.subscribersMap.get(eventClassName);

        subscriberMap.put(System.identityHashCode(subscriber), (EventSubscriber<? super Event>) subscriber);
    }

    @Override
    public <T extends Event> void unregisterSubsriber(EventSubscriber<T> subscriber) {
        int subscriberHashCode = System.identityHashCode(subscriber);
        // Stops at the first event map that held the subscriber.
        for (Map.Entry<String, Map<Integer, EventSubscriber<? super Event>>> subscriberMap :
                this.subscribersMap.entrySet())
            if (subscriberMap.getValue().remove(subscriberHashCode) != null)
                break;
    }

    @Override
    public void publish(Event event) {
        // Matching is by exact runtime class name, so subscribers registered for a superclass of
        // the event aren't called.
        String eventClassName = event.getClass().getName();

        Map<Integer, EventSubscriber<? super Event>> subscriberMap = this.subscribersMap.get(eventClassName);
        if (subscriberMap != null) {
            for (Map.Entry<Integer, EventSubscriber<? super Event>> eventSubscriber : subscriberMap.entrySet()) {
                eventSubscriber.getValue().handleEvent(event);
            }
        }
    }
}
