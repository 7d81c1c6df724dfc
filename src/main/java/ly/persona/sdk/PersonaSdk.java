/*
 * Holds the app, user and device details that the offers wall sends, as a process-wide singleton
 * that each init or initNoId call replaces. The setters and showOffers only log an error until one
 * of the init methods has run. showOffers looks up the advertising ID on a new background thread
 * and then starts OffersActivity from that thread whether the lookup worked or not; the activity
 * reads the fields back through getInstance.
 */
package ly.persona.sdk;

import android.content.Context;

import java.lang.reflect.Method;
import java.text.ParseException;
import java.text.SimpleDateFormat;

import ly.persona.sdk.util.PersonaLog;

public class PersonaSdk {

    private Context context;
    /**
     * Volatile so an instance written by init on one thread is seen by the background thread and
     * the activity; a new init replaces the old object and drops every value set on it.
     */
    private static volatile PersonaSdk instance;

    private String appId;
    private String userId;

    /**
     * Keeps this initial value unless the reflective lookup in retrieveAdvertising succeeds.
     */
    private String advertisingID = "";
    private String gender, dateOfBirth, locale;

    public static PersonaSdk getInstance() {
        return instance;
    }

    public String getAppId() {
        return appId;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        if (isInitialized()) {
            this.userId = userId;
        }
    }

    private PersonaSdk(Context context, String appId, String userId) {
        this.appId = appId;
        this.context = context;
        this.userId = userId;
        initDevice();
    }

    private PersonaSdk(Context context, String appId) {
        this.appId = appId;
        this.context = context;
        initDevice();
    }

    /**
     * It will initialize sdk with provided appid and userid.
     *
     * @param context - application context
     * @param appId   - application id
     * @param userId  - user id
     */
    public static void init(Context context, String appId, String userId) {
        instance = new PersonaSdk(context, appId, userId);
        PersonaLog.i(String.format("Initialize sdk with appId = %s, userId = %s", appId, userId));
    }

    /**
     * It will initialize sdk with provided appid.
     *
     * @param context - application context
     * @param appId   - application id
     */
    public static void initNoId(Context context, String appId) {
        instance = new PersonaSdk(context, appId);
        PersonaLog.i(String.format("Initialize sdk with appId = %s", appId));
    }

    /**
     * set user's gender.
     *
     * @param gender user's gender
     */
    public void setGender(String gender) {
        if (isInitialized()) {
            this.gender = gender;
        }
    }

    public String getGender() {
        return gender;
    }

    /**
     * Set user's date of birth.
     *
     * @param dateOfBirth user's date of birth
     * @throws ParseException if the date can't be parsed
     */
    public void setDateOfBirth(String dateOfBirth) throws ParseException {
        // A null argument is ignored without error. The parse call only checks the text against
        // yyyy-MM-dd and throws ParseException before the field changes; the stored value is the
        // original string, not a reformatted date.
        if (isInitialized() && dateOfBirth != null) {
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
            format.parse(dateOfBirth);
            this.dateOfBirth = dateOfBirth;
        }
    }

    public String getDateOfBirth() {
        return dateOfBirth;
    }

    public String getLocale() {
        return locale;
    }

    public String getAdvertisingID() {
        return advertisingID;
    }

    private void initDevice() {
        try {
            // Stores the country code of the configuration locale, such as US; any failure is
            // logged and leaves locale null.
            locale = context.getResources().getConfiguration().locale.getCountry();
        } catch (Exception e) {
            PersonaLog.e(e.getMessage());
        }
    }

    /**
     * Shows the offer wall to the user.
     * The sdk should be initialized with an application context instance.
     */
    public static void showOffers() {
        if (isInitialized()) {
            getInstance().startOffersActivity();
        }
    }

    public static boolean isInitialized() {
        // Checks the static instance, so the instance setters also depend on init having run, and
        // every call made with no instance logs an error.
        if (getInstance() == null) {
            PersonaLog.e("You should initialize sdk first.");
            return false;
        }
        return true;
    }

    private void startOffersActivity() {
        // A null context stops here with an error log instead of reaching the thread below.
        if (context != null && !context.isRestricted()) {
            PersonaLog.i("Starting offer wall activity.");

            // The advertising ID call blocks and may not run on the main thread, so both the
            // lookup and the activity start happen on this new thread.
            Thread retrieveAdvertisingThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    retrieveAdvertising(context, new Runnable() {
                        @Override
                        public void run() {
                            OffersActivity.startActivity(context);
                        }
                    });
                }
            });
            retrieveAdvertisingThread.start();
        } else {
            PersonaLog.e("Wrong context. Please initialize sdk using application context.");
        }
    }

    /**
     * Loads the advertising ID client by name through reflection, so the SDK still runs when that
     * library is absent: a missing class, a failed invoke or a null id ends in the catch and is
     * only logged. The finally block runs the callback in every case, so the offers wall opens
     * even without an ID.
     */
    protected void retrieveAdvertising(Context context, Runnable callback) {
        try {
            Class<?> advertisingIdClient =
                    Class.forName("com.google.android.gms.ads.identifier.AdvertisingIdClient");

            Method getAdvertisingInfo = advertisingIdClient.getMethod("getAdvertisingIdInfo", Context.class);
            Object adInfo = getAdvertisingInfo.invoke(null, context);
            Method getId = adInfo.getClass().getMethod("getId");
            advertisingID = getId.invoke(adInfo).toString();
        } catch (Exception e) {
            PersonaLog.e(e.getLocalizedMessage());
        } finally {
            callback.run();
        }
    }
}
