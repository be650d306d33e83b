/*
 * Marker interface for every type that EventPublisher can publish to subscribers.
 */
package us.calnerio.model;

public interface Event { }
