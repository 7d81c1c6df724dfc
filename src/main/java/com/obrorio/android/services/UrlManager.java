package com.obrorio.android.services;

import android.net.Uri;

import com.obrorio.android.configuration.UrlConfig;
import com.obrorio.android.internal.SystemInfo;
import com.obrorio.android.internal.ObrorioThread;
import com.obrorio.android.internal.Utils;
import com.obrorio.android.logger.Logger;
import com.obrorio.android.rewards.RewardEventConfig;
import com.obrorio.android.state.StateBasicConfig;
import com.obrorio.android.state.StateCustomParamsConfig;
import com.obrorio.android.state.StateExtendedParamsConfig;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 *	Used to populate all ObroRio URL parameters
 */
public class UrlManager {
	// sub-modules
	private VideoDataProvider videoDataProvider;

	// configuration
	private StateBasicConfig basicConfig;
	private StateExtendedParamsConfig extendedParamsConfig;
	private StateCustomParamsConfig customParamsConfig;
	private RewardEventConfig rewardEventConfig;

	// internal data
	private SystemInfo systemInfo;
	Map<String, String> params;

	private Logger logger = Logger.getRootLogger().createChildLogger(this);

	public static ArrayList<String> getUrlSet() {
		return null;
	}

	/**
	 * 	Retrieves ObroRio thread instance
	 */
	private ObrorioThread getObrorioThread() { return ObrorioThread.getInstance(); }

	/**
	 * 	Sets base actual config
	 */
	public void setConfig(StateBasicConfig basicConfig, StateCustomParamsConfig customParamsConfig, StateExtendedParamsConfig extendedParamsConfig) {
		getObrorioThread().check();

		this.basicConfig = basicConfig;
		this.customParamsConfig = customParamsConfig;
		this.extendedParamsConfig = extendedParamsConfig;

		// force params to be regenerated the next time
		params = null;
	}

	/**
	 * 	Sets reward event config
	 */
	public void setRewardEventConfig(RewardEventConfig rewardEventConfig) {
		getObrorioThread().check();

		this.rewardEventConfig = rewardEventConfig;

		// force params to be regenerated the next time
		params = null;
	}

	/**
	 * 	Sets video data provider module
	 */
	public void setVideoDataProvider(VideoDataProvider videoDataProvider) {
		this.videoDataProvider = videoDataProvider;

		// force params to be regenerated the next time
		params = null;
	}

	/**
	 * 	Regenerates all params
	 */
	private void regenerateParams() {
		getObrorioThread().check();

		params = new HashMap<String, String>();
		// Always present, even when every config is missing.
		params.put("tp_base_page", "1");

		// system info
		if (systemInfo != null)
			regenerateSystemInfoParams();

		// basic config
		if (this.basicConfig == null) {
			logger.w("no basic config was provided");
		} else {
			// A null getter result is stored as null, and populateUrlWithParams then treats the
			// key as absent.
			params.put("app_id", this.basicConfig.getAppKey());
			params.put("sid", this.basicConfig.getSid());
		}

		// extended params config && params
		if (this.extendedParamsConfig == null) {
			logger.w("no extended params config was provided");
		} else {
			regenerateExtendedStateConfigParams();
		}

		if (this.rewardEventConfig != null) {
			// param: completion_ids
			{
				Set<Long> ids = this.rewardEventConfig.getIssuedCompletionIds();

				// completion_ids is a string like "[1,2,3,...]"
				StringBuffer sb = new StringBuffer("[");
				for (Long id : ids) {
					if (id == null)
						continue;

					// The buffer already holds "[", so a length above 1 means an id was written
					// before. {1, 2} gives "[1,2]" and an empty set gives "[]".
					if (sb.length() > 1)
						sb.append(",");

					sb.append(id);
				}
				sb.append("]");

				params.put("completion_ids", sb.toString());
			}
		} else {
			logger.w("no reward event config was provided");
		}

		if (this.videoDataProvider != null) {
			regenerateVideoParams();
		}
	}

	/**
	 * 	Regenerates extended config params
	 */
	private void regenerateExtendedStateConfigParams() {
		getObrorioThread().check();

		// param: tp_gender
		params.put("tp_gender", String.valueOf(this.extendedParamsConfig.getGender().getUrlChar()));

		// param: tp_age
		{
			Integer age = this.extendedParamsConfig.getAge();
			if (age != null)
				params.put("tp_age", String.valueOf(age.intValue()));
		}

		// param: current level
		{
			Integer level = this.extendedParamsConfig.getLevel();
			if (level != null)
				params.put("current_level", String.valueOf(level.intValue()));
		}

		// param: payer_profile
		{
			params.put("payer_profile", extendedParamsConfig.getPayerProfile().getValue());
		}

		// param: balance
		{
			// balance is only sent when at least one currency is set.
			if (this.extendedParamsConfig.getBalanceCurrencies().size() > 0)
				params.put("balance", this.extendedParamsConfig.getBalancesAsJsonString());
		}

		// param: user_creation_timestamp
		{
			Long created = this.extendedParamsConfig.getUserCreationTime();
			if (created != null)
				params.put("user_creation_timestamp", String.valueOf(created.longValue()));
		}

		// param: visit_timestamps
		{
			Long[] timestamps = this.extendedParamsConfig.getVisitTimestamps();

			if (timestamps != null && timestamps.length > 0) {
				// visit_timestamps is sent in reverse order
				params.put("visit_timestamps", arrayToStringReversed(timestamps));
			}
		}

		// param: visit_lengths
		{
			Integer[] lengths = this.extendedParamsConfig.getVisitLengths();

			if (lengths != null && lengths.length > 0) {
				// visit_lengths is sent in reverse order
				params.put("visit_lengths", arrayToStringReversed(lengths));
			}
		}
	}

	/**
	 * 	Regenerates video data params
	 */
	private void regenerateVideoParams() {
		getObrorioThread().check();

		Set<String> oids = this.videoDataProvider.getLoadedVideoOfferIds();
		StringBuilder builder = new StringBuilder();
		for (String oid : oids) {
			// Ids are joined with "-". An empty set still stores "", so the Video info adds
			// "loaded_vts=" with an empty value.
			if (builder.length() > 0)
				builder.append("-");

			builder.append(oid);
		}

		params.put("loaded_vts", builder.toString());
	}

	/**
	 * 	Turn an array to a comma separated string revesed.
	 * 		( The result string will be surrounded
	 * 		   neither by a beginning " [ " nor an ending " ] " )
	 */
	private <T> String arrayToStringReversed(T[] array) {
		// Builds the list back to front by inserting each later element at the front, so {1, 2, 3}
		// becomes "3,2,1". An empty array gives "" and a null element is written as "null".
		StringBuilder res = new StringBuilder();
		for (T value : array) {
			if (res.length() == 0)
				res.append(value);
			else
				res.insert(0, ",").insert(0, value);
		}

		return res.toString();
	}

	/**
	 * Replaces all placeholders specified in a params map with their values
	 *
	 * @param sourceStr  a string to perform the substitution on
	 * @param params  a Map containing substitution values
	 * @param placeholderChar  the character enclosing each placeholder name
	 *
	 * @return the result string
	 */
	public static String replaceAllPlaceholdersInStr(String sourceStr, Map<String, String> params, char placeholderChar) {
		StringBuffer buf = new StringBuffer();

		int last = 0;
		// Scans for pairs of placeholderChar. With '%' and app_id = "5", "x%app_id%y" becomes
		// "x5y". Substituted values are not scanned again.
		while (last < sourceStr.length()) {
			int keyStart = sourceStr.indexOf(placeholderChar, last);
			if (keyStart == -1) {	// no more placeholders
				buf.append(sourceStr.substring(last));
				break;
			} else {
				buf.append(sourceStr.substring(last, keyStart));
			}

			int keyEnd = sourceStr.indexOf(placeholderChar, keyStart + 1);
			// An opening char with no closing one is copied through unchanged, together with
			// everything after it.
			if (keyEnd == -1) {	// no more ends
				buf.append(sourceStr.substring(keyStart));
				break;
			}

			String key = sourceStr.substring(keyStart + 1, keyEnd);
			String value = params.get(key);
			// An unknown name is kept with both delimiters, and the scan resumes after the closing
			// char. That char is never reused as the opening of the next placeholder.
			if (value == null) {	// unknown placeholder
				buf.append(sourceStr.substring(keyStart, keyEnd + 1));
				last = keyEnd + 1;
				continue;
			}

			buf.append(value);
			last = keyEnd + 1;
		}

		return buf.toString();
	}

	/**
	 * Put system info related params to this.params
	 */
	private void regenerateSystemInfoParams() {
		this.params.put("sdkver", systemInfo.getSdkVersion());
		this.params.put("os", systemInfo.getOsType());
		this.params.put("os_version", systemInfo.getOsVersion());
		this.params.put("ua", systemInfo.getUserAgent());
		this.params.put("gaid", systemInfo.getGaid());
		this.params.put("gaid_en", systemInfo.isTrackingEnabled() ? "1" : "0");
		this.params.put("width", "" + systemInfo.getWidth());
		this.params.put("height", "" + systemInfo.getHeight());
		this.params.put("appver", systemInfo.getAppVer());
		this.params.put("appvercode", "" + systemInfo.getAppVerCode());
	}

	/**
	 * Builds a url out of the params map and the url info
	 *
	 * @param urlConfig  params like a base url, placeholders, extra info.
	 *
	 * @return  the final url
	 */
	public String buildUrl(UrlConfig urlConfig) {
		getObrorioThread().check();

		logger.d("buildUrl");

		// params is built lazily here. setConfig, setRewardEventConfig and setVideoDataProvider set
		// it to null so the next build picks up their changes.
		if (params == null)
			regenerateParams();

		// replace placeholders in a url
		String urlStr = urlConfig.getUrl();
		logger.v("urlStr", urlStr);

		urlStr = replaceAllPlaceholdersInStr(urlStr, params, '%');
		logger.v("urlStr(replaced)", urlStr);

		Url url = new Url(urlStr);

		// add params to the url
		UrlConfig.UrlInfo[] infos = urlConfig.getUrlInfo();

		// Stored after placeholder substitution, so a %ts% in the URL sees the value from an
		// earlier call, or stays literal right after params were regenerated. Each call overwrites
		// the previous value.
		params.put("ts", "" + Utils.getUnixTimestampSecs());

		for (UrlConfig.UrlInfo info : infos) {
			logger.v("info", info.toString());
			switch (info) {
				case System:
					populateUrlWithParams(url, params, new String[] { "sdkver", "os", "os_version", "ua" });
					break;
				case SdkVersion:
					populateUrlWithParams(url, params, new String[] { "sdkver" });
					break;
				case UserAgent:
					populateUrlWithParams(url, params, new String[] { "ua" });
					break;
				case Os:
					populateUrlWithParams(url, params, new String[] { "os" });
					break;
				case OsVersion:
					populateUrlWithParams(url, params, new String[] { "os_version" });
					break;
				case DeviceIds:
					// When gaid is missing or empty, gaid_en is left out too, so the two are
					// always sent together.
					if (params.get("gaid") == null || "".equals(params.get("gaid"))) {
						logger.w("gaid was not provided, skip");
						break;
					}

					populateUrlWithParams(url, params, new String[] { "gaid", "gaid_en" });
					break;
				case Completions:
					populateUrlWithParams(url, params, new String[] { "completion_ids" });
					break;
				case Video:
					populateUrlWithParams(url, params, new String[] { "loaded_vts" });
					break;
				case CustomParams:
					if (this.customParamsConfig == null) {
						logger.e("state is not provided, skip");
						break;
					}

					// Custom params are read straight from the config, not from params. A null
					// value is dropped by addQueryParam.
					Set<String> keys = customParamsConfig.getCustomParamKeys();
					for (String key : keys)
						url.addQueryParam(key, this.customParamsConfig.getCustomParam(key));
					break;
				case ExtendedApi:
					populateUrlWithParams(url, params, new String[] {	"tp_gender",
																			"tp_age",
																			"current_level",
																			"payer_profile",
																			"balance",
																			"user_creation_timestamp",
																			"visit_timestamps",
																			"visit_lengths" });
					break;
				case Timestamp:
					populateUrlWithParams(url, params, new String[] { "ts" });
					break;
				case Base:
					populateUrlWithParams(url, params, new String[] { "tp_base_page" });
					break;
				case Display:
					populateUrlWithParams(url, params, new String[] { "width", "height" });
					break;
				case App:
					populateUrlWithParams(url, params, new String[] { "app_id", "appver", "appvercode" });
					break;
				case AppVersion:
					populateUrlWithParams(url, params, new String[] { "appver" });
					break;
				case AppId:
					populateUrlWithParams(url, params, new String[] { "app_id" });
					break;
				// User and Sid both send only "sid".
				case User:
				case Sid:
					populateUrlWithParams(url, params, new String[] { "sid" });
					break;
				default:
					// skip unknown info
					logger.e("Unknown url_info " + info + ", skip");
					break;
			}
		}

		return url.toString();
	}

	/**
	 * Helper function. Takes an array of urlInfo params ( such as App, Base )
	 * in the filter variable and adds them into the url
	 */
	private void populateUrlWithParams(Url url, Map<String, String> params, String[] filter) {
		populateUrlWithParams(url, params, filter, true);
	}
	private void populateUrlWithParams(Url url, Map<String, String> params, String[] filter, boolean isStrict) {
		for (String key : filter) {
			String value = params.get(key);
			// A missing or null entry is skipped. isStrict only controls whether the skip is
			// logged.
			if (value == null) {
				if (isStrict)
					logger.v("Unknown param " + key + ", skip");
				continue;
			}

			url.addQueryParam(key, value);
		}
	}

	/**
	 * Sets system info parameters
	 */
	public void setSystemInfo(SystemInfo info) {
		// Unlike the other setters, this rebuilds params immediately instead of waiting for the
		// next buildUrl.
		this.systemInfo = info;

		// regenerate params right away
		regenerateParams();
	}

	/**
	 * Url wrapper
	 */
	public static class Url {
		private final StringBuilder path = new StringBuilder();
		private final StringBuilder queryString = new StringBuilder();

		private Logger logger = Logger.getRootLogger().createChildLogger(this);

		/**
		 * Splits on the first '?'. A query already in the string is kept and later params are
		 * appended after it with '&'. A null string gives an empty URL.
		 */
		public Url(String urlString) {
			if (urlString == null)
				;
			else if (urlString.contains("?")) {
				path.append(urlString.substring(0, urlString.indexOf('?')));
				queryString.append(urlString.substring(urlString.indexOf('?') + 1 /* immediately after '?' */));
			} else
				path.append(urlString);
		}

		public Url appendPath(String prefix, boolean doEncodePrefix) {
			path.append(doEncodePrefix ? getEncodedString(prefix) : prefix);
			return this;
		}

		public Url addQueryParam(String paramName, String paramValue) {
			// Null values are dropped without writing the name.
			if (paramValue != null) {
				final String encodedParamName = getEncodedString(paramName);
				final String encodedParamValue = getEncodedString(paramValue);

				if (queryString.length() > 0)
					queryString.append("&");

				queryString.append(encodedParamName)
						.append('=')
						.append(encodedParamValue);
			}

			return this;
		}

		public Url addQueryParam(String paramName, long paramValue) {
			return addQueryParam(paramName, String.valueOf(paramValue));
		}

		public Url addQueryParam(String paramName, char paramValue) {
			return addQueryParam(paramName, String.valueOf(paramValue));
		}

		@Override
		public String toString() {
			String str;

			// '?' is only written when there is at least one query param.
			if (queryString.length() > 0)
				str = path.toString() + "?" + queryString.toString();
			else
				str = path.toString();

			logger.v("URL", str);
			return str;
		}

		/**
		 *	Returns an encoded url string
		 */
		public static String getEncodedString(String str) {
			String correctEncodedString;
			// Null and empty input both encode to "".
			if ((str == null) || (str.equals("")))
				correctEncodedString = "";
			else {
				// Uri.encode leaves ( ) ! ' * unescaped, so they are percent-encoded here. Of the
				// punctuation, only _ - . ~ then stays literal.
				correctEncodedString = Uri.encode(str);
				correctEncodedString  = correctEncodedString.replace("(", "%28");
				correctEncodedString  = correctEncodedString.replace(")", "%29");
				correctEncodedString  = correctEncodedString.replace("!", "%21");
				correctEncodedString  = correctEncodedString.replace("'", "%27");
				correctEncodedString  = correctEncodedString.replace("*", "%2A");
				return  correctEncodedString;
			}

			return correctEncodedString;
		}

		/**
		 *	Decodes a string back from the url representation of the string
		 */
		public static String getDecodedString(String str) {
			return (str == null) || (str.equals("")) ? "" : Uri.decode(str);
		}
	}

	/**
	 * 	Interface which should be implemented
	 * 	and set up
	 */
	public interface VideoDataProvider {
		Set<String> getLoadedVideoOfferIds();
	}
}
