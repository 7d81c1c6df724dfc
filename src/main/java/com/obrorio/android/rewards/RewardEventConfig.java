/*
 * Keeps three persisted lists of completion ids in the config node: announced, issued and ignored.
 * Getters read a list as a set, add methods append to the stored array, and remove methods drop
 * one id from the set and write the whole array back.
 */
package com.obrorio.android.rewards;

import com.obrorio.android.configuration.JsonInterface;
import com.obrorio.android.events.EventConfig;
import com.obrorio.android.flows.FlowFactory;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONObject;

public class RewardEventConfig extends EventConfig {
	private static final String CONFIG_KEY_COMPLETION_IDS_ANNOUNCED = "completion_ids_announced";
	private static final String CONFIG_KEY_COMPLETION_IDS_ISSUED =  "completion_ids_issued";
	private static final String CONFIG_KEY_COMPLETION_IDS_IGNORED =  "completion_ids_ignored";

	public RewardEventConfig(JsonInterface node, FlowFactory factory) {
		super(node, factory);
	}

	@Override
	public JSONObject getPaths() {
		return null;
	}

	public Set<Long> getAnnouncedCompletionIds() {
		// A missing key yields an empty set, and duplicates in the stored array collapse here.
		return convertArrayToSet(node.getArray(CONFIG_KEY_COMPLETION_IDS_ANNOUNCED, new Long[]{}, Long.class));
	}

	public void addAnnouncedCompletionId(long id) {
		// Appends without checking for duplicates, so calling this twice stores the id twice,
		// though the getter reports it once.
		node.appendArray(CONFIG_KEY_COMPLETION_IDS_ANNOUNCED, id);
	}

	public Set<Long> getIssuedCompletionIds() {
		return convertArrayToSet(node.getArray(CONFIG_KEY_COMPLETION_IDS_ISSUED, new Long[]{}, Long.class));
	}

	public void removeIssuedCompletionId(Long completionId) {
		// Rewriting from the set also drops stored duplicates, and the written order follows the
		// HashSet's iteration order.
		Long[] longs = removeCompletionId(completionId, getIssuedCompletionIds());
		node.setArray(CONFIG_KEY_COMPLETION_IDS_ISSUED, longs);
	}

	public void removeIgnoredCompletionId(Long completionId) {
		Long[] longs = removeCompletionId(completionId, getIgnoredCompletionIds());
		node.setArray(CONFIG_KEY_COMPLETION_IDS_IGNORED, longs);
	}

	private Long[] removeCompletionId(Long completionId, Set<Long> completionIds) {
		List<Long> list = new ArrayList<Long>(completionIds);
		// Because the argument is a Long object, this calls remove(Object) and deletes the
		// matching value, not the element at that index.
		list.remove(completionId);
		Long[] longs = new Long[list.size()];
		longs = list.toArray(longs);
		return longs;
	}


	public void addIssuedCompletionId(long id) {
		node.appendArray(CONFIG_KEY_COMPLETION_IDS_ISSUED, id);
	}

	public Set<Long> getIgnoredCompletionIds() {
		return convertArrayToSet(node.getArray(CONFIG_KEY_COMPLETION_IDS_IGNORED, new Long[]{}, Long.class));
	}

	private <T> Set<T> convertArrayToSet(T[] array) {
		Set<T> ret = new HashSet<T>();
		for(T item : array) {
			ret.add(item);
		}
		return ret;
	}

	public void addIgnoredCompletionId(long id) {
		node.appendArray(CONFIG_KEY_COMPLETION_IDS_IGNORED, id);
	}

	@Override
	public RewardEventConfig cloneConfig() {
		return new RewardEventConfig(node.cloneFiltered(getPaths()), getFlowFactory());
	}
}
