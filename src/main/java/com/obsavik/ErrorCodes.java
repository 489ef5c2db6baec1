/*
 * Holds integer status codes as public constants, grouped by area: general and system results,
 * social login, in-app purchase, and Firebase user, query, room, arena, leaderboard, remote-config
 * and refund operations. No two constants share a value, so any code maps back to exactly one
 * name. The class keeps no state and has no methods; callers only read its fields.
 */
package com.obsavik;

/**
 * Each field is a compile-time constant, so Java copies its value into callers when they compile;
 * a changed number reaches them only after they are rebuilt, and giving two fields one value would
 * make codes ambiguous.
 */
public final class ErrorCodes {

    // General errors.
    public static final int OK                                        = 200;
    /**
     * At 319 this sits apart from the 2xx system codes and the 300–304 general codes around it, so
     * checks on those numeric ranges would not group it with them.
     */
    public static final int FAILED_TO_GENERATE_JSON                   = 319;
    public static final int SYSTEM                                    = 201;
    public static final int SYSTEM_MEMORY_NEW_FAILED                  = 202;
    /**
     * 1000 lies outside every group's range, including the purchase block that starts near 2000.
     */
    public static final int JSON_PARSE_ERROR                          = 1000;
    public static final int GENERAL                                   = 300;
    public static final int NO_INTERNET                               = 301;
    public static final int GET_USER_FAIL                             = 302;
    public static final int INVALID_PARAMETERS                        = 303;
    public static final int HASH_CHECK_FAIL                           = 304;

    // Facebook-related
    public static final int FACEBOOK_USER_NOT_LOGGED_IN               = 399;
    /**
     * The social-login codes run from 399 through 404, directly after the general 300–304 codes.
     */
    public static final int FACEBOOK_API_CALL_FAILED                  = 400;
    public static final int FACEBOOK_LOGIN_FAILED                     = 401;
    public static final int FACEBOOK_GET_SELF_INFO_FAILED             = 402;
    public static final int FACEBOOK_GET_FRIEND_INFO_FAILED           = 403;
    public static final int SNS_LOGIN_CANCELLED                       = 404;

    // IAP-related.
    public static final int IAP_FAILED_TO_QUERY_PRODUCTS              = 2000;
    /**
     * 1999 falls just below the 2000 that opens this block, so a test such as code >= 2000 would
     * skip it.
     */
    public static final int IAP_PREV_QUERY_STILL_RUNNING              = 1999;
    public static final int IAP_FAILED_LOCAL_VERIFICATION             = 2002;
    public static final int IAP_USER_CANCELLED_PURCHASE               = 2003;
    public static final int IAP_FAILED_TO_PURCHASE                    = 2004;
    public static final int IAP_FAILED_TO_RESTORE                     = 2005;
    public static final int IAP_OPERATION_IN_PROGRESS                 = 2006;
    public static final int IAP_INVALID_PRODUCT_SKU                   = 2011;
    public static final int IAP_CANNOT_MAKE_PAYMENT                   = 2012;
    public static final int IAP_VERIFIER_SERVER_OFFLINE               = 2100;
    public static final int IAP_VERIFIER_POKE_TRY_AGAIN               = 2101;
    public static final int IAP_VERIFIER_POKE_CHEATER                 = 2102;
    /**
     * These two values have five digits, far above the rest of the block, so a check on 2000–2999
     * misses them.
     */
    public static final int IAP_APPLE_RECEIPT_JSON_INVALID            = 21000;
    public static final int IAP_APPLE_RECEIPT_SERVER_NOT_AVAILABLE    = 21005;

    // Firebase common.
    public static final int FIREBASE_USER_SIGN_IN_ANONYMOUSLY_FAILED  = 3001;
    public static final int FIREBASE_USER_ALREADY_SIGN_IN             = 3002;
    public static final int FIREBASE_USER_COUNT_INCREASE_FAILED       = 3003;
    public static final int FIREBASE_USER_CREATE_NICK_FAILED          = 3004;
    public static final int FIREBASE_USER_CREATE_RECORD_FAILED        = 3005;
    public static final int FIREBASE_SAVE_DATA_UPLOAD_FAILED          = 3006;
    public static final int FIREBASE_SAVE_DATA_DOWNLOAD_FAILED        = 3007;
    public static final int FIREBASE_USER_SIGN_OUT_FAILED             = 3008;
    public static final int FIREBASE_USER_REFRESH_TOKEN_FAILED        = 3009;
    public static final int FIREBASE_USER_ACCOUNT_DELETED             = 3010;
    public static final int FIREBASE_USER_UPDATE_RECORD_FAILED        = 3011;
    public static final int FIREBASE_ROOM_PUBLIC_SLOT_CREATE_FAILED   = 3201;
    public static final int FIREBASE_ROOM_PUBLIC_SLOT_MATCH_FAILED    = 3202;
    public static final int FIREBASE_ROOM_PRIVATE_SLOT_CREATE_FAILED  = 3203;
    public static final int FIREBASE_ROOM_PRIVATE_SLOT_MATCH_FAILED   = 3204;
    /**
     * Declaration order differs from numeric order here: the 3101 query codes follow the 3200 room
     * codes, and the 3020 link codes come after them.
     */
    public static final int FIREBASE_QUERY_EMPTY                      = 3101;
    public static final int FIREBASE_QUERY_ERROR                      = 3102;
    public static final int FIREBASE_USER_LINK_WITH_FACEBOOK_FAILED   = 3020;
    public static final int FIREBASE_USER_ALREADY_LINKED_WITH_FACEBOOK = 3021;
    public static final int FIREBASE_CREDENTIAL_ALREADY_ASSOCIATED_WITH_OTHER_FIREBASE_USER = 3022;
    public static final int FIREBASE_USER_SIGNIN_WITH_FACEBOOK_FAILED = 3023;
    public static final int FIREBASE_ARENA_SLOT_CREATE_FAILED         = 3301;
    public static final int FIREBASE_ARENA_SLOT_REMOVE_FAILED         = 3302;
    public static final int FIREBASE_ARENA_SLOT_MEMBER_READY_FAILED   = 3303;
    public static final int FIREBASE_ARENA_SLOT_UPDATE_FAILED         = 3304;

    // Firebase leaderboard
    public static final int FIREBASE_LEADERBOARD_POKE_FAILED          = 3401;
    /**
     * Leaderboard, remote config and refund take the 3400, 3500 and 3600 series, one hundred-block
     * per feature like the codes above.
     */
    public static final int FIREBASE_LEADERBOARD_DELETE_FAILED        = 3402;

    // Remote config.
    public static final int FIREBASE_REMOTE_CONFIG_FETCH_FAILED       = 3501;

    // Refund.
    public static final int FIREBASE_REFUND_CLAIM_FAILED              = 3601;

}
