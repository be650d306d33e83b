/*
 * Callback that receives one published event of type T.
 */
package us.calnerio.model;

public interface EventSubscriber<T extends Event> {

    public void handleEvent(final T event);

}
