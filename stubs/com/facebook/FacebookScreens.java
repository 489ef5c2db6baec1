/*
 * The Facebook stand-in's own screen protocol (Facebook's app and servers are not reachable here):
 * the screens that login and the game request dialog start for result, their request codes, and
 * the extras they are given and answer with. Kept in one place for the stand-in and its callers.
 */
package com.facebook;

public final class FacebookScreens {
    /** The login screen: given EXTRA_PERMISSIONS; answers EXTRA_TOKEN + EXTRA_USER_ID, or EXTRA_ERROR. */
    public static final String LOGIN = "com.facebook.LOGIN";
    public static final int LOGIN_REQUEST_CODE = 0xFB01;

    /**
     * The game request screen: given EXTRA_TO, EXTRA_MESSAGE, EXTRA_ACTION_TYPE, EXTRA_OBJECT_ID;
     * answers EXTRA_REQUEST_ID + EXTRA_RECIPIENTS, or EXTRA_ERROR.
     */
    public static final String GAME_REQUEST = "com.facebook.GAME_REQUEST";
    public static final int GAME_REQUEST_REQUEST_CODE = 0xFB02;

    public static final String EXTRA_PERMISSIONS = "permissions";
    public static final String EXTRA_TOKEN = "token";
    public static final String EXTRA_USER_ID = "user_id";
    public static final String EXTRA_TO = "to";
    public static final String EXTRA_MESSAGE = "message";
    public static final String EXTRA_ACTION_TYPE = "action_type";
    public static final String EXTRA_OBJECT_ID = "object_id";
    public static final String EXTRA_REQUEST_ID = "request_id";
    public static final String EXTRA_RECIPIENTS = "recipients";
    /** Present in an answer that failed; its value is the error message. */
    public static final String EXTRA_ERROR = "error";

    private FacebookScreens() {
    }
}
