/*
 * Holds shared constants: a base API address, endpoint names that read as suffixes for it, two
 * point amounts stored as strings, numeric error ids and a separate country lookup address.
 */
package com.ralsavia;

/**
 * This class contains global used parameters
 */

public class GlobalVariables {


    /**
     * Ends with a slash, so an endpoint name joins it directly, as in PRE_URL + LOGIN, without
     * another separator.
     */
    public static final String PRE_URL = "https://rewards.example/AS37663/admin/index.php/api_new/";

    public static final String REGISTER = "register";

    public static final String LOGIN = "login_authentication";

    public static final String COUNTRYLIST = "country_list";
    public static final String COUNTRYDETAIL = "country_details";
    public static final String CREDITS_COMPLETED_LIST = "credits_complete_list";
    public static final String INVITED_FRIEND_LIST = "invite_friend_list";
    public static final String REDEEM_COMPLETE_LIST = "redeem_complete_list";
    public static final String FORGOTPASSWORD = "forgot_pass";
    public static final String INVITAIONCODE = "invitaion_code";
    public static final String REDEEM_OFFER = "redeem";
    public static final String UPDATE_PROFILE = "update_profile";
    /**
     * Point amounts are strings, not ints, so parse them before any arithmetic.
     */
    public static final String VIDEO_POINTS = "2";
    public static final String VIDEO_POINTS_NEW = "1";
    public static final String SOCIALLIST = "social_list";

    public static final String CHECKIN = "checkin";
    public static final String UPDATE_POINTS = "updatePoints";

    /**
     * Same value as LOGIN, so both constants name one endpoint.
     */
    public static final String LOGIN_GCM_ID = "login_authentication";
    public static final String SENDER_ID = "YOUR_GCM_SENDER_ID";
    // Common error ID for two type of error than can occour
    // 1. Server Error
    // 2. Internet Connection Error
    public static final int CUSTOMIZEERROR = 0;
    public static final int ERRORIDNOTGETTINGDATAFROMSERVER = 1;
    public static final int ERRORIDINTERNETNOTAVAILABLE = 2;

    /**
     * A complete address rather than a suffix, so it must not be prefixed with PRE_URL.
     */
    public static final String USERCOUNTRY="http://ip-api.com/json";


}
