/*
 * Lists the calls the room list presenter makes on its screen: refresh indicator, room list
 * updates, join, leave and create results, connection state, snackbars and navigation.
 */
package com.peldavik.android.ui.view;

import java.util.List;

import us.calnerio.model.Room;

/**
 * What RoomPresenterImpl asks of the room list.
 */
public interface RoomView {
    void showRefreshLoading();

    void hideRefreshLoading();

    void showTopicsDialog(int roomId, String textToShare, String imageToShare);

    void gotoChatRoom(int roomId);

    void showSnackbar(String message);

    void updateRooms();

    void roomJoined();

    void roomLeft();

    void roomCreated();

    void roomCreationFailed();

    void disconnected();

    void connected();

    void setRooms(List<Room> rooms);
}
