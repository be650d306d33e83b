/*
 * Publish/subscribe contract through which the sync classes register typed subscribers and later
 * unregister the same instances.
 */
package us.calnerio.model;

public interface EventPublisher {

    public <T extends Event> void registerSubscriber(final EventSubscriber<T> subscriber);

    public <T extends Event> void unregisterSubsriber(final EventSubscriber<T> subscriber);

    public void publish(final Event event);

}
