/*
 * Gives read-only access to a reward-issuing response node. It exposes the reward id, the amount
 * and the comma-separated completion ids, with fallbacks for missing or string-typed values.
 */
package com.obrorio.android.rewards;

import com.obrorio.android.configuration.DummyJson;
import com.obrorio.android.logger.Logger;

public class IssueRewardCommandData {
	
	private static final String RESPONSE_KEY_REWARD_ID = "reward_id";
	private static final String RESPONSE_KEY_AMOUNT = "amount";
	private static final String RESPONSE_KEY_COMPLETION_IDS = "completion_ids";
	
	private Logger logger = Logger.getRootLogger().createChildLogger(this);
	private DummyJson node;

	IssueRewardCommandData(DummyJson json){
		this.node = json;
	}
	
	/**
	 * @return The amount of the reward.
	 */
	public int getAmount() {
		// An integer lookup that yields -1 is retried as a string, so "25" stored as text still
		// gives 25. If the key is absent, the default "-1" parses back to -1.
		int ret = node.getInteger(RESPONSE_KEY_AMOUNT, -1);
		if (ret == -1) {
			String strRet = node.getString(RESPONSE_KEY_AMOUNT, "-1");
			ret = Integer.parseInt(strRet);
		}
		return ret;
	}
	
	/**
	 * @return An array of completion ids determining the rewards.
	 */
	public long[] getCompletionIds() {
		long[] ret;
		String ids = node.getString(RESPONSE_KEY_COMPLETION_IDS, "");
		if (ids.length() == 0) {
			ret = new long[0];
		} else {
			// Tokens are not trimmed, and a token that fails to parse keeps its slot at 0, so
			// "12,x,7" gives {12, 0, 7}.
			String[] split = ids.split(",");
			ret = new long[split.length];
			for (int i = 0; i < split.length; i++) {
				try {
					ret[i] = Long.parseLong(split[i]);
				} catch (NumberFormatException ne) {
					logger.e("unable to parse completion_id " + split[i] + ", skip");
				}
			}
		}
		return ret;
	}
	
	/**
	 * @return The id of the reward that will be issued.
	 */
	public String getRewardId() {
		return node.getString(RESPONSE_KEY_REWARD_ID, null);
	}

	@Override
	public String toString() {
		return node.toString();
	}
	
	public String toDebugString() {
		return node.toDebugString();
	}
}
