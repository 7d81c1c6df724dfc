/*
 * Reads user attributes out of one nested object of the config node. Every getter goes through
 * params(), which substitutes a fresh DummyJson when the object is absent, so no getter calls a
 * method on null. Gender and payer profile are matched against the enum codes, and balances is a
 * second nested object read with the same fallback. The static paths object limits comparison and
 * cloning to that nested object alone.
 */
package com.obrorio.android.state;

import com.obrorio.android.configuration.ComponentConfig;
import com.obrorio.android.configuration.DummyJson;
import com.obrorio.android.configuration.JsonInterface;

import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * What is known of the user, in the "extended_params" object at the root of the config: gender,
 * age, level, payer profile, balances by currency, creation time and the recent visits. Sent with
 * urls asking for the extended api group; a change of it makes the brain re-evaluate its state.
 */
public class StateExtendedParamsConfig extends ComponentConfig {
    private static final String CONFIG_KEY_EXTENDED_PARAMS = "extended_params";
    private static final String CONFIG_KEY_GENDER = "gender";
    private static final String CONFIG_KEY_AGE = "age";
    private static final String CONFIG_KEY_LEVEL = "level";
    private static final String CONFIG_KEY_PAYER_PROFILE = "payer_profile";
    private static final String CONFIG_KEY_BALANCES = "balances";
    private static final String CONFIG_KEY_USER_CREATION_TS = "user_creation_ts";
    private static final String CONFIG_KEY_VISIT_TIMESTAMPS = "visit_timestamps";
    private static final String CONFIG_KEY_VISIT_LENGTHS = "visit_lengths";
    /**
     * Filled once in the static block below and returned as is by getPaths, so every instance
     * shares this one filter object.
     */
    private static final JSONObject paths = new JSONObject();

    static {
        // The key and value are fixed, so put is not expected to fail; the RuntimeException only
        // surfaces as an error while the class loads.
        try {
            paths.put(CONFIG_KEY_EXTENDED_PARAMS, new JSONObject());
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * The char is the code stored in the config; getGender compares it as a one-char string, so
     * "m" gives Male and "u" gives Unknown.
     */
    public enum Gender {
        Unknown('u'), Male('m'), Female('f');

        private final char urlChar;

        Gender(char urlChar) {
            this.urlChar = urlChar;
        }

        public char getUrlChar() {
            return urlChar;
        }
    }

    /**
     * The value is the exact text stored under payer_profile; getPayerProfile matches it with
     * equals, which is case-sensitive.
     */
    public enum PayerProfile {
        Unknown("unknown"), NonPayer("non_payer"), Payer("payer");

        private final String value;

        PayerProfile(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

    public StateExtendedParamsConfig(JsonInterface node) {
        super(node);
    }

    public static boolean isAffected(JSONObject result, JSONObject files) {
        return result.has(CONFIG_KEY_EXTENDED_PARAMS) || files.has(CONFIG_KEY_EXTENDED_PARAMS);
    }

    /**
     * When the nested object is missing, a fresh DummyJson stands in, so every getter below reads
     * through a non-null node and gets its own default.
     */
    private JsonInterface params() {
        JsonInterface ret = node.getJson(CONFIG_KEY_EXTENDED_PARAMS, null);
        return ret == null ? new DummyJson() : ret;
    }

    /**
     * "m" or "f"; anything else is Unknown.
     */
    public Gender getGender() {
        // The "" default matches no code and falls through to Unknown. Matching is exact: "M" is
        // not equal to "m", so it also yields Unknown.
        String value = params().getString(CONFIG_KEY_GENDER, "");
        for (Gender g : Gender.values()) {
            if (value.equals(String.valueOf(g.getUrlChar()))) {
                return g;
            }
        }
        return Gender.Unknown;
    }

    public Integer getAge() {
        return params().getInteger(CONFIG_KEY_AGE, null);
    }

    public Integer getLevel() {
        return params().getInteger(CONFIG_KEY_LEVEL, null);
    }

    public PayerProfile getPayerProfile() {
        // Example: "payer" gives Payer, while "Payer" or a missing key gives Unknown.
        String value = params().getString(CONFIG_KEY_PAYER_PROFILE, "");
        for (PayerProfile p : PayerProfile.values()) {
            if (p.getValue().equals(value)) {
                return p;
            }
        }
        return PayerProfile.Unknown;
    }

    /**
     * Same fallback as params(), one level deeper: a missing balances object, or a missing
     * extended_params, reads through a fresh DummyJson.
     */
    private JsonInterface balances() {
        JsonInterface ret = params().getJson(CONFIG_KEY_BALANCES, null);
        return ret == null ? new DummyJson() : ret;
    }

    public Set<String> getBalanceCurrencies() {
        return balances().getKeys();
    }

    /**
     * @return {"<currency>":<amount>,..}
     */
    public String getBalancesAsJsonString() {
        return balances().toJSONString();
    }

    public Long getUserCreationTime() {
        return params().getLong(CONFIG_KEY_USER_CREATION_TS, null);
    }

    public Long[] getVisitTimestamps() {
        // Passes null as the default, so a missing key gives null rather than an empty array;
        // callers must check for it.
        return params().getArray(CONFIG_KEY_VISIT_TIMESTAMPS, null, Long.class);
    }

    /**
     * In seconds, in the order of getVisitTimestamps().
     */
    public Integer[] getVisitLengths() {
        return params().getArray(CONFIG_KEY_VISIT_LENGTHS, null, Integer.class);
    }

    /**
     * Only "extended_params" is compared and cloned.
     */
    @Override
    public JSONObject getPaths() {
        return paths;
    }

    /**
     * The new config wraps node.cloneFiltered(paths), so it carries the extended_params subtree
     * and nothing else from the root.
     */
    public StateExtendedParamsConfig cloneConfig() {
        return new StateExtendedParamsConfig(node.cloneFiltered(getPaths()));
    }
}
