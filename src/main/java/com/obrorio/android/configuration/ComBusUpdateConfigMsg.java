package com.obrorio.android.configuration;

import com.obrorio.android.combus.ComBusMsg;
import com.obrorio.android.services.Router;

import org.json.JSONObject;

/**
 * This class implements message that updates the configuration
 */
class ComBusUpdateConfigMsg extends ComBusMsg{

    private Configuration.Scope scope;

    /**
     * Initialize message
     * @param type message type
     * @param cfg message body
     */
    public ComBusUpdateConfigMsg(String type, JSONObject cfg){
        super(type, cfg);
        // The scope is resolved once, here. It is null when the type names no scope.
        scope = Configuration.Scope.resolveScope(type);
    }

    /**
     * Return configuration Scope this message relates to
     *
     * @return scope
     */
    public Configuration.Scope getScope(){
        return scope;
    }

    /**
     * Subscribe to such a messages at specified router
     *
     * @param router   entity where subscribe
     * @param delegate entity that will process message
     */
    public static void subscribe(Router router, Router.Delegate delegate){
        // Subscription uses the Scope names from toString, while isValid uses resolveScope. Both
        // must accept the same strings, or valid messages go unrouted.
        router.registerForMessage(Configuration.Scope.DEFAULT_CONFIG.toString(), delegate);
        router.registerForMessage(Configuration.Scope.APP_CONFIG.toString(), delegate);
        router.registerForMessage(Configuration.Scope.USER_CONFIG.toString(), delegate);
    }

    /**
     * This method returns message content (may be different for different messages)
     * @return message content
     */
    public JSONObject getNewConfig(){
        return getBody();
    }

    /**
     * Check string type and JSONObject body and return true if such a message is allowed
     *
     * @param messageType type of message to check
     * @param messageBody content of message to check
     * @return true - message allowed to be sent. false - message not allowed
     */
    public static boolean isValid(String messageType, JSONObject messageBody){
        // Only the type decides validity; messageBody is ignored.
        return Configuration.Scope.resolveScope(messageType) != null;
    }
}
