package com.obrorio.android.configuration;

import com.obrorio.android.combus.ComBusMsg;
import com.obrorio.android.services.Router;

import org.json.JSONObject;

/**
 * Message to download new configuration from server
 */
class ComBusDownloadConfigMsg extends ComBusMsg {
    private static final String UPDATE_DEFAULT_CONFIG = "update_default_config";
    private static final String UPDATE_APP_CONFIG = "update_app_config";
    private static final String UPDATE_USER_CONFIG = "update_user_config";

    public ComBusDownloadConfigMsg(String type, JSONObject body) {
        super(type, body);
    }

    /**
     * Check string type and JSONObject body and return true if such a message is allowed
     *
     * @param messageType type of message to check
     * @param messageBody content of message to check
     * @return true - message allowed to be sent. false - message not allowed
     */
    public static boolean isValid(String messageType, JSONObject messageBody) {
        // Only the type is checked; messageBody is ignored. A null type throws
        // NullPointerException.
        return messageType.equals(UPDATE_DEFAULT_CONFIG) ||
                messageType.equals(UPDATE_APP_CONFIG) ||
                messageType.equals(UPDATE_USER_CONFIG);
    }

    /**
     * This method subscribes for configuration update messages
     * @param router place where subscribe
     * @param delegate entity that process message
     */
    public static void subscribe(Router router, Router.Delegate delegate) {
        // The same delegate handles all three update types. getScope tells them apart.
        router.registerForMessage(UPDATE_DEFAULT_CONFIG, delegate);
        router.registerForMessage(UPDATE_APP_CONFIG, delegate);
        router.registerForMessage(UPDATE_USER_CONFIG, delegate);
    }

    /**
     * This method return scope in sense of Scope enum
     * @return - scope
     */
    public Configuration.Scope getScope(){
        // This returns null for any type other than the three constants. Such a message would fail
        // isValid, so it should not reach here.
        return getType().equals(UPDATE_DEFAULT_CONFIG)?Configuration.Scope.DEFAULT_CONFIG:
                getType().equals(UPDATE_APP_CONFIG)?Configuration.Scope.APP_CONFIG:
                        getType().equals(UPDATE_USER_CONFIG)?Configuration.Scope.USER_CONFIG:null;
    }
}
