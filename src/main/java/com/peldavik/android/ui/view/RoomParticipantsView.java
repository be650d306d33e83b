package com.peldavik.android.ui.view;

import java.util.List;

import us.calnerio.model.Participant;

/**
 * What RoomParticipantsPresenterImpl asks of the room info screen.
 */
public interface RoomParticipantsView {
    void showParticipants(List<Participant> participants);

    void showProgressDialog(String content);

    void hideProgressDialog();

    void showToast(String message);
}
