/*
 * Holds the integer codes that pair activity requests with their results. RequestCode tags each
 * launched screen with a number from 1 to 11. Each result enum lists the outcomes one screen can
 * report, each carried in its int value field.
 */
package com.peldavik.android.ui;

public final class UICodes {

    /**
     * Every request constant has its own value, so the request code alone tells which screen
     * answered.
     */
    public enum RequestCode {
        ROUTING_EXIT(1), ROUTING_RESTART(2),
        REGISTER(3), LOGIN(4), ROOM_LIST(5), SETTINGS(6), CHAT_ROOM(7),
        ROOM_INFO(8), FORGOT_PASSWORD(9), INTRO(10), PRIVACY_POLICY(11);

        public final int value;

        RequestCode(int value) {
            this.value = value;
        }
    }

    /**
     * Result values start at 2 in every enum and repeat across enums, so a result is read together
     * with its request code; for example, 2 means RESULT_REGISTERED here but RESULT_CORRECT for
     * login. Starting at 2 keeps them apart from Android's RESULT_OK (-1), RESULT_CANCELED (0) and
     * RESULT_FIRST_USER (1).
     */
    public enum RegisterResultCode {
        RESULT_REGISTERED(2),
        RESULT_GO_TO_LOGIN(3);

        public final int value;

        RegisterResultCode(int value) {
            this.value = value;
        }
    }

    public enum LoginResultCode {
        RESULT_CORRECT(2),
        RESULT_GO_TO_REGISTER(3),
        RESULT_GO_TO_FORGOT_PASSWORD(4),
        RESULT_GO_TO_INTRO(5);

        public final int value;

        LoginResultCode(int value) {
            this.value = value;
        }
    }

    public enum RoomListResultCode {
        RESULT_GO_TO_ROOM(2),
        RESULT_GO_TO_SETTING(3);

        public final int value;

        RoomListResultCode(int value) {
            this.value = value;
        }
    }

    public enum SettingsResultCode {
        RESULT_DONE(2),
        RESULT_SIGN_OUT(3);

        public final int value;

        SettingsResultCode(int value) {
            this.value = value;
        }
    }

    public enum ChatRoomResultCode {
        RESULT_DONE(2),
        RESULT_GO_TO_ROOM_INFO(3),
        RESULT_GO_TO_ADD_CONTACT(4);

        public final int value;

        ChatRoomResultCode(int value) {
            this.value = value;
        }
    }

    public enum ForgotPasswordResultCode {
        RESULT_CORRECT(2),
        RESULT_GO_TO_LOGIN(3);

        public final int value;

        ForgotPasswordResultCode(int value) {
            this.value = value;
        }
    }

    public enum IntroResultCode {
        RESULT_SKIP(2),
        RESULT_DONE(3);

        public final int value;

        IntroResultCode(int value) {
            this.value = value;
        }
    }

    public enum PrivacyPolicyResultCode {
        RESULT_CORRECT(2);

        public final int value;

        PrivacyPolicyResultCode(int value) {
            this.value = value;
        }
    }

}
