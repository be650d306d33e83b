/*
 * Declares loading a room's participants by room id and removing event subscribers.
 */
package com.peldavik.android.ui.presenter;

public interface RoomParticipantsPresenter {

    void loadParticipants(int currentRoomId);

    void removeEventSubscriber();


}
