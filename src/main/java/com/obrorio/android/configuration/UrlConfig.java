package com.obrorio.android.configuration;

import com.obrorio.android.logger.Logger;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Data holder for an URL and it's ingredients.
 */

public class UrlConfig extends ComponentConfig {
	private static final String CONFIG_KEY_URL = "url";
	private static final String CONFIG_KEY_URL_INFO = "url_info";
	/**
	 * Built once on first use. Access is not synchronized, so concurrent first calls may each
	 * build an equal object.
	 */
	private static JSONObject PATHS;

	/**
	 * The keys listed here are the ones kept by cloneConfig.
	 */
	public static JSONObject getPathsStatic() {
		if(PATHS == null) {
			JSONObject obj = new JSONObject();
			try {
				obj.put(CONFIG_KEY_URL, new JSONObject());
				obj.put(CONFIG_KEY_URL_INFO, new JSONObject());
			} catch (JSONException e) {
				throw new RuntimeException(e);
			}
			PATHS = obj;
		}
		return PATHS;
	}

	@Override
	public JSONObject getPaths() { return UrlConfig.getPathsStatic(); }

	/**
	 * Constructor for UrlConfig.
	 * 
	 * @param node JSON node with an ComponentConfig in it
	 */
	public UrlConfig(JsonInterface node)  {
		super(node);
	}

	/**
	 * Set the url.
	 *
	 * @param url the url to set
	 */
	public void setUrl(String url) {
		node.setString(CONFIG_KEY_URL, url);
	}

	/**
	 * Get the url.
	 *
	 * @return the url
	 */
	public String getUrl() {
		// Returns an empty string when no url is set.
		return node.getString(CONFIG_KEY_URL, "");
	}

	/**
	 * Lazy loading getter for UrlInfos
	 * 
	 * @return UrlInfo[]
	 */
	public UrlInfo[] getUrlInfo() {
		if(urlInfo == null) {
			resolveUrlInfos();
		}
		return urlInfo;
	}

	/**
	 * Add an UrlInfo to the String json node
	 *
	 * @param info UrlInfo
	 */
	public void addUrlInfo(UrlInfo info) {
		// Clears the cached array so that the next getUrlInfo call re-reads the node, including
		// the value just appended.
		urlInfo = null;
		node.appendArray(CONFIG_KEY_URL_INFO, info.str);
	}

	/**
	 * Store UrlInfos
	 */
	private UrlInfo[] urlInfo;

	/**
	 * Resolves string urlinfos
	 */
	private void resolveUrlInfos() {
		ArrayList<UrlInfo> info = new ArrayList<UrlInfo>();
		if(node.contains(CONFIG_KEY_URL_INFO)) {
			// Unknown names are dropped after logging. For example, ["app","bogus"] resolves to a
			// single App entry.
			String[] urlInfos = node.getArray(CONFIG_KEY_URL_INFO, new String[]{}, String.class);
			for(String urlInfo: urlInfos) {
				UrlInfo resolved = UrlInfo.resolve(urlInfo);
				if(resolved != null) {
					info.add(resolved);
				}
			}
		}

		// When the key is absent the result is a zero-length array, not null, so the cached value
		// is not rebuilt on every call.
		urlInfo = new UrlInfo[info.size()];
		info.toArray(urlInfo);
	}

	/**
	 * Enum for available url infos
	 */
	public enum UrlInfo {
		App("app"), Base("base"), Completions("completions"), CustomParams("custom_params"), DeviceIds("device_ids"),
		Display("display"), ExtendedApi("extended_api"), System("system"), Timestamp("timestamp"), User("user"),
		Video("video"), SdkVersion("sdkver"), UserAgent("ua"), Os("os"), OsVersion("os_version"), AppVersion("appver"),
		AppId("app_id"), Sid("sid");

		 String str;
		 static HashMap<String, UrlInfo> resolve;

	     UrlInfo(String str) {
	            this.str = str;
	     }

	     /**
	      * Resolve UrlInfo
	      * @param urlName sting name of UrlInfo
	      */
	     public static synchronized UrlInfo resolve(String urlName) {
	    	 // The name map is built lazily on the first call. The method is synchronized so
	    	 // concurrent first calls cannot see a half-filled map.
	    	 if(resolve == null) {
	    		 resolve = new HashMap<String, UrlInfo>();
	    		 for(UrlInfo i:UrlInfo.values()) {
	    			 resolve.put(i.str, i);

	    		 }
	    	 }
	    	UrlInfo ret = resolve.get(urlName);
	    	if(ret == null) {
	    		// The App value is passed here only to create the child logger.
	    		Logger.getRootLogger().createChildLogger(App).e("Unable to resolve " + urlName + " to UrlInfo");
	    	}
	    	return ret;
	    }
	}

    /**
     * Merges given UrlConfig to the existing one
     * @param newUrl UrlConfig to be merged
     */
    public void update(UrlConfig newUrl) {
		setUrl(newUrl.getUrl());
		// The info list is replaced rather than merged. A missing list in newUrl clears this one
		// to empty.
		node.setArray(CONFIG_KEY_URL_INFO, newUrl.node.getArray(CONFIG_KEY_URL_INFO, new String[]{}, String.class));
		urlInfo = null;
	}

    /**
     * Creates a copy of existing UrlConfig
     * @return UrlConfig
     */
    public UrlConfig cloneConfig() {
        // Only the "url" and "url_info" keys are copied into the new config.
        return new UrlConfig(node.cloneFiltered(getPaths()));
	}
}
