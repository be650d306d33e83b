package com.peldavik.android.ui.presenter;

import android.content.SharedPreferences;

import us.calnerio.model.Room;

/**
 * Contract for the room list screen: selection, creation, deletion, and sharing to a topic.
 */
public interface RoomPresenter {

    /**
     * Destroy the presenter view
     */
    void destroyView();

    /**
     * Load the rooms
     */
    void loadRooms();

    /**
     * When user click room
     */
    void onClickRoom(Room room);

    /**
     * When user long click room
     */
    void onLongClickRoom(Room room);

    void deleteRoom();

    void createRoom();

    void selectTopicToShare(int topicId);

    /**
     * Shares content into a room's topic; textToShare and imageToShare hold the content being
     * shared.
     */
    void onClickTopicAndShareSomething(Room room, String textToShare, String imageToShare);

    /**
     * Gives the presenter the stored preferences it reads company data from.
     */
    void putSharedPreferencesData(SharedPreferences shp);

    void setActiveCompanyId(int companyId);

}
