/*
 * Wraps one offer video's JSON node and reads its settings through typed getters, falling back to
 * a default when a key is absent. validate checks that every required key is present, except that
 * cd_text may be missing when the countdown flag reads as false. URL getters put a caller-supplied
 * vic value into the stored template. is_available is the only setting written back into the node,
 * and cloneConfig builds a new instance over a filtered clone of that node.
 */
package com.obrorio.android.video;

import com.obrorio.android.configuration.ComponentConfig;
import com.obrorio.android.configuration.JsonInterface;
import com.obrorio.android.internal.Utils;

import org.json.JSONObject;

public class OfferVideoDataConfig extends ComponentConfig {

    // required options
    private static final String CONFIG_KEY_REQ_DL_URL = "dl_url";
    private static final String CONFIG_KEY_REQ_CK_URL = "ck_url";
    private static final String CONFIG_KEY_REQ_CN_URL = "cn_url";
    private static final String CONFIG_KEY_REQ_EC_SLCB = "ec_slcb";
    private static final String CONFIG_KEY_REQ_EC_TO = "ec_to";
    private static final String CONFIG_KEY_REQ_EC_URL = "ec_url";
    private static final String CONFIG_KEY_REQ_EC_CK_URL = "ec_ck_url";
    private static final String CONFIG_KEY_REQ_APP_ID = "app_id";
    private static final String CONFIG_KEY_REQ_COMPL_TIME_SECS = "completion_time";
    private static final String CONFIG_KEY_REQ_EXIT_DELAY_SECS = "exit_delay";
    private static final String CONFIG_KEY_REQ_USE_CD = "use_cd";
    private static final String CONFIG_KEY_REQ_CD_TEXT = "cd_text";
    private static final String CONFIG_KEY_REQ_TC = "tc";
    private static final String CONFIG_KEY_REQ_EXP_SECS = "exp";
    private static final String CONFIG_KEY_REQ_OID = "oid";

    // optional options
    private static final String CONFIG_KEY_OPT_IS_AVAILABLE  = "is_available";
    private static final String CONFIG_KEY_OPT_TOI_URL = "toi_url";
    private static final String CONFIG_KEY_OPT_DURATION_SECS = "duration";

    /**
     * Keys that validate demands; cd_text is the only one with an exemption, and the order only
     * decides which missing key ends the check first.
     */
    private static final String[] REQUIRED_PARAMS = new String [] {
            CONFIG_KEY_REQ_DL_URL,
            CONFIG_KEY_REQ_CK_URL,
            CONFIG_KEY_REQ_CN_URL,
            CONFIG_KEY_REQ_EC_SLCB,
            CONFIG_KEY_REQ_EC_TO,
            CONFIG_KEY_REQ_EC_URL,
            CONFIG_KEY_REQ_EC_CK_URL,
            CONFIG_KEY_REQ_APP_ID,
            CONFIG_KEY_REQ_COMPL_TIME_SECS,
            CONFIG_KEY_REQ_EXIT_DELAY_SECS,
            CONFIG_KEY_REQ_USE_CD,
            CONFIG_KEY_REQ_CD_TEXT,
            CONFIG_KEY_REQ_TC,
            CONFIG_KEY_REQ_EXP_SECS,
            CONFIG_KEY_REQ_OID
    };

    /**
     * Not checked by validate; their getters fall back to -1 for duration, an empty string for
     * toi_url and the caller's value for is_available.
     */
    private static final String[] OPTIONAL_PARAMS = new String[] {
            CONFIG_KEY_OPT_IS_AVAILABLE,
            CONFIG_KEY_OPT_TOI_URL,
            CONFIG_KEY_OPT_DURATION_SECS
    };

    public OfferVideoDataConfig(JsonInterface node) {
        super(node);
    }

    public boolean validate() {
        for (String key : REQUIRED_PARAMS) {
            if (node.contains(key)) {
                continue;
            }
            // Reached only when cd_text is absent; the exemption needs use_cd to read as false,
            // and getUseCountdownFlag passes true as the default for that read.
            if (CONFIG_KEY_REQ_CD_TEXT.equals(key) && getUseCountdownFlag() == false){
                // cd_text can be absent if the flag is false
                continue;
            }
            return false;
        }
        return true;
    }

    /**
     * When the integer read gives null, the value is read as a string and parsed, so "5" yields 5
     * and a non-numeric string such as "5s" throws NumberFormatException to the caller; the
     * default is returned only when the string read also gives null.
     */
    private Integer getInt(String key, Integer defaultValue) {
        Integer value = node.getInteger(key, null);
        if (value == null) {
            String strVal = node.getString(key, null);
            if (strVal == null) {
                return defaultValue;
            }
            value = Integer.parseInt(strVal);
        }
        return value == null ? defaultValue : value;
    }

    private Boolean getBoolean(String key, Boolean defaultValue) {
        return Utils.parseBooleanKey(node, key, defaultValue);
    }

    private String getString(String key, String defaultVal) {
        return node.getString(key, defaultVal);
    }

    @Override
    public JSONObject getPaths() {
        return null;
    }

    /**
     * Replaces every occurrence of the literal token %25vic%25 with vic, so "t?v=%25vic%25" with
     * vic "ab" becomes "t?v=ab"; a null template or a null vic returns the template unchanged.
     */
    private static String replaceVicPlaceholder(String str, String vic){
        if (str != null && vic != null) {
            return str.replace("%25vic%25", vic);
        } else {
            return str;
        }
    }

    public String getVideoUrl() {
        return getString(CONFIG_KEY_REQ_DL_URL, "");
    }

    public String getAppId() {
        return getString(CONFIG_KEY_REQ_APP_ID, "");
    }

    public String getEcUrl(String vic){
        return replaceVicPlaceholder(getString(CONFIG_KEY_REQ_EC_URL, ""), vic);
    }

    /**
     * -1 marks a missing exit_delay; the completion and duration getters use the same sentinel.
     */
    public int getExitDelaySecs() {
        return getInt(CONFIG_KEY_REQ_EXIT_DELAY_SECS, -1);
    }

    public String getTc() {
        return getString(CONFIG_KEY_REQ_TC, "");
    }

    public String getEcCkUrl(String vic) {
        return replaceVicPlaceholder(getString(CONFIG_KEY_REQ_EC_CK_URL, ""), vic);
    }

    public String getToiUrl(String vic) {
        return replaceVicPlaceholder(getString(CONFIG_KEY_OPT_TOI_URL, ""), vic);
    }

    public String getCkUrl(String vic) {
        return replaceVicPlaceholder(getString(CONFIG_KEY_REQ_CK_URL, ""), vic);
    }

    public int getCompletionTimeSecs() {
        return getInt(CONFIG_KEY_REQ_COMPL_TIME_SECS, -1);
    }

    public boolean getUseCountdownFlag() {
        return getBoolean(CONFIG_KEY_REQ_USE_CD, true);
    }

    public String getCnUrl(String vic) {
        return replaceVicPlaceholder(getString(CONFIG_KEY_REQ_CN_URL,""), vic);
    }

    public String getCdText() {
        return getString(CONFIG_KEY_REQ_CD_TEXT,"");
    }

    public int getDurationSecs() {
        return getInt(CONFIG_KEY_OPT_DURATION_SECS, -1);
    }

    /**
     * Unlike getBoolean, this goes straight to the node with the caller's default; VideoManager
     * passes true, so an unset flag counts as available there.
     */
    public Boolean getIsAvailable(Boolean defaultValue) {
        return node.getBoolean(CONFIG_KEY_OPT_IS_AVAILABLE, defaultValue);
    }

    /**
     * null removes the key, so later getIsAvailable calls fall back to their default instead of
     * reading a stored false.
     */
    public void setIsAvailable(Boolean newValue) {
        if (newValue == null) {
            node.removeChild(CONFIG_KEY_OPT_IS_AVAILABLE);
        } else {
            node.setBoolean(CONFIG_KEY_OPT_IS_AVAILABLE, newValue);
        }
    }

    public String getOid() {
        return getString(CONFIG_KEY_REQ_OID, "");
    }

    public OfferVideoDataConfig cloneConfig() {
        return new OfferVideoDataConfig(node.cloneFiltered(getPaths()));
    }

    @Override
    public String toJSONString() {
        return node.toJSONString();
    }

    /**
     * VideoManager passes this to requestVideoDownloads as the asset TTL; 604800 is returned when
     * exp is absent.
     */
    public Integer getExpSecs() {
        return getInt(CONFIG_KEY_REQ_EXP_SECS, 604800);
    }
}
