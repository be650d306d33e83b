/*
 * Declares home screen actions: loading companies and pending-approval status, adding or joining a
 * room, removing subscribers, receiving SharedPreferences.
 */
package com.peldavik.android.ui.presenter;

import android.content.SharedPreferences;

public interface HomePresenter {
    void loadCompanies();

    void loadStatusPendingApproval();

    void addRoom(String roomName,String companyId);

    void joinRoom(String roomCode,String companyId);

    void removeEventSubscriber();

    void putSharedPreferences(SharedPreferences sharedPreferences);

}
