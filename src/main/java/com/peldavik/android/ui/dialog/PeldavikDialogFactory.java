/*
 * Maps an integer dialog type and one content string to a configured dialog, and keeps the last
 * one built so that show() can display it. getDialog picks a builder per type and puts content
 * into the message, the input text, the title or the link, depending on the type. It then wraps
 * the factory's single OnClickedButtonListener so that both button callbacks of the built dialog
 * are forwarded to it. The dialog and listener fields are shared by all calls, so a later
 * getDialog replaces the dialog that show displays.
 */
package com.peldavik.android.ui.dialog;

import android.support.v4.app.FragmentManager;

public class PeldavikDialogFactory {
    /**
     * Type codes accepted by getDialog. Each value selects one case of its switch, and any other
     * int falls to the default case.
     */
    public static final int TYPE_ROOM_CREATION = 1;
    public static final int TYPE_ROOM_JOIN = 2;
    public static final int TYPE_ROOM_CREATE = 3;
    public static final int TYPE_ROOM_UNFOLLOW = 4;
    public static final int TYPE_ROOM_SECRET_URL = 5;
    public static final int TYPE_ROOM_JOIN_FROM_URL = 6;
    public static final int TYPE_TOPIC_CREATE = 7;
    public static final int TYPE_TOPIC_DELETE = 8;
    public static final int TYPE_PARTICIPANT_INVITATION = 9;
    public static final int TYPE_SETTING_CLEAR_DATA = 10;
    public static final int TYPE_SETTING_USERNAME_CHANGE = 11;
    public static final int TYPE_SETTING_PASSWORD_CHANGE = 12;
    public static final int TYPE_MESSAGE_DEETE = 13;
    public static final int TYPE_JOIN_WITH_ROOM_CODE = 14;

    /**
     * The most recent dialog built by getDialog. show() displays this one, so each getDialog call
     * replaces the dialog that show will use.
     */
    private PeldavikDialog peldavikDialog;

    /**
     * Receives every button press forwarded from dialogs this factory builds. The field is read
     * when a button is clicked, not when the dialog is built.
     */
    private OnClickedButtonListener clickedButtonListener;

    /**
     * Builds a dialog for dialogType and returns it. content is used in different ways: as
     * prefilled input (join, invitation, join from URL), inside the message (leave, delete topic),
     * as the shared link (secret URL), or as both a title part and the link (join with room code).
     * Other types ignore it. For example, TYPE_TOPIC_DELETE with content "News" gives the message:
     * Are you sure you want to delete topic 'News'?
     */
    public PeldavikDialog getDialog(int dialogType, String content){
        switch(dialogType){
            case TYPE_ROOM_CREATION:
                // Builds the two-option chooser dialog. Its positive button reports the index of
                // the picked option as a string, "0" or "1".
                peldavikDialog = new PeldavikDialogJoinRoom.Builder("Join a room using")
                        .withNegativeButtonTitle("Cancel")
                        .withPositiveButtonTitle("Ok")
                        .build();
                break;
            case TYPE_ROOM_JOIN:
                peldavikDialog = new PeldavikDialogDefault.Builder("Join New Room", "Please enter the room code")
                        .withPositiveButtonTitle("Join")
                        .withNegativeButtonTitle("Cancel")
                        .withInput(true)
                        .withInputText(content)
                        .withHint("room code")
                        .build();
                break;
            case TYPE_ROOM_CREATE:
                peldavikDialog = new PeldavikDialogDefault.Builder("Create New Room", "Please enter the room name")
                        .withPositiveButtonTitle("Create")
                        .withNegativeButtonTitle("Cancel")
                        .withInput(true)
                        .withHint("Room name")
                        .build();
                break;
            case TYPE_ROOM_UNFOLLOW:
                peldavikDialog = new PeldavikDialogDefault.Builder("Leave Room", "Are you sure you want to Leave '" + content + "'?")
                        .withPositiveButtonTitle("Leave")
                        .withNegativeButtonTitle("Cancel")
                        .withInput(false)
                        .build();
                break;
            case TYPE_ROOM_SECRET_URL:
                peldavikDialog = new PeldavikDialogShareSecretLink.Builder("Secret Url", "Do you want to share this url?", content)
                        .withNegativeButtonTitle("Cancel")
                        .withPositiveButtonTitle("Ok")
                        .build();
                break;
            case TYPE_ROOM_JOIN_FROM_URL:
                peldavikDialog = new PeldavikDialogDefault.Builder("Join New Room", "join a room using link below")
                        .withPositiveButtonTitle("Join")
                        .withInputEnable(false)
                        .withNegativeButtonTitle("Cancel")
                        .withInput(true)
                        .withInputText(content)
                        .build();
                break;
            case TYPE_TOPIC_CREATE:
                peldavikDialog = new PeldavikDialogDefault.Builder("Create New Topic", "Please enter the topic name")
                        .withPositiveButtonTitle("Submit")
                        .withNegativeButtonTitle("Cancel")
                        .withInput(true)
                        .withHint("Topic name")
                        .build();
                break;
            case TYPE_TOPIC_DELETE:
                peldavikDialog = new PeldavikDialogDefault.Builder("Delete Topic", "Are you sure you want to delete topic '" + content + "'?")
                        .withPositiveButtonTitle("Delete")
                        .withNegativeButtonTitle("Cancel")
                        .withInput(false)
                        .build();
                break;
            case TYPE_PARTICIPANT_INVITATION:
                peldavikDialog = new PeldavikDialogDefault.Builder("Invite Your Friends", "Please invite your friends by email")
                        .withPositiveButtonTitle("Invite")
                        .withNegativeButtonTitle("Cancel")
                        .withInput(true)
                        .withHint("insert email")
                        .withInputText(content)
                        .build();
                break;
            // The same question as the settings' sign-out preference, DialogClearData.
            case TYPE_SETTING_CLEAR_DATA:
                peldavikDialog = new PeldavikDialogDefault.Builder("Sign Out", "Are your sure to sign out?")
                        .withPositiveButtonTitle("Ok")
                        .withNegativeButtonTitle("Cancel")
                        .withInput(false)
                        .build();
                break;
            case TYPE_SETTING_USERNAME_CHANGE:
                peldavikDialog = new PeldavikDialogDefault.Builder("Change username", "Enter your username")
                        .withInput(true)
                        .withNegativeButtonTitle("Cancel")
                        .withPositiveButtonTitle("Update")
                        .withHint("New username")
                        .build();
                break;
            case TYPE_SETTING_PASSWORD_CHANGE:
                // Password change takes no content. What its positive button reports is decided by
                // PeldavikDialogConfirmPassword.
                peldavikDialog = new PeldavikDialogConfirmPassword.Builder("Change Password", "Enter your current and new password")
                        .withNegativeButtonTitle("Cancel")
                        .withPositiveButtonTitle("Ok")
                        .build();
                break;
            case TYPE_MESSAGE_DEETE:
                peldavikDialog = new PeldavikDialogDefault.Builder("Delete Message", "Are you sure you want to delete the selected message(s)?")
                        .withPositiveButtonTitle("Delete")
                        .withNegativeButtonTitle("Cancel")
                        .withInput(false)
                        .build();
                break;
            case TYPE_JOIN_WITH_ROOM_CODE:
                // content appears twice: after "You're joining" in the title, and as the link
                // text, which the share-link dialog returns from its positive button. No negative
                // title is given, so that argument is stored as null.
                peldavikDialog = new PeldavikDialogShareSecretLink.Builder("You're joining " + content, "But you need approval from admin before you can access all information on", content)
                        .withPositiveButtonTitle("Ok")
                        .build();
                break;
            // Any unknown type lands here. peldavikDialog then stays null on a first call, or keeps
            // the previous dialog, which gets the new listener.
            default:
                break;
        }
        // The wrapper reads clickedButtonListener at click time. The listener may therefore be set
        // before or after getDialog, but it must be set before a button is pressed. The generic
        // positive callback receives the dialog's String result.
        peldavikDialog.setOnPeldavikDialogClickedListener(new OnPeldavikDialogClickedListener() {
            @Override
            public void onClickedPositiveButton(String result) {
                clickedButtonListener.onClickedPositiveButton(result);
            }

            @Override
            public void onClickedNegativeButton() {
                clickedButtonListener.onClickedNegativeButton();
            }
        });
        return peldavikDialog;
    }

    /**
     * Replaces the single receiver for all forwarded clicks, including clicks on a dialog that was
     * already built.
     */
    public void setOnClickedButtonListener(OnClickedButtonListener onClickedButtonListener){
        this.clickedButtonListener = onClickedButtonListener;
    }

    /**
     * Requires an earlier getDialog call, otherwise peldavikDialog is null.
     */
    public void show(FragmentManager fragmentManager){
        peldavikDialog.showPeldavikDialog(fragmentManager);
    }

    /**
     * Callback the factory forwards to. The value this factory passes to onClickedPositiveButton
     * is the dialog's String result.
     */
    public interface OnClickedButtonListener{
        public <T> void onClickedPositiveButton(T object);
        public void onClickedNegativeButton();
    }
}
