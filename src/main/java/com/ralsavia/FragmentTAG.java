/*
 * Holds string constants used as fragment tags, one per screen.
 */
package com.ralsavia;

/**
 *
 * This class is to store Fragmetnts TAG
 */
public class FragmentTAG {
	
	/**
	 * Each tag in this group equals its own field name, so a field can be found from a logged tag.
	 */
	public static final String FragAssistance="FragAssistance";
	public static final String FragCompletedOffers="FragCompletedOffers";
	public static final String FragEARNCREDIT="FragEARNCREDIT";
	public static final String FragEditProfile="FragEditProfile";
	public static final String FragFAQ="FragFAQ";
	public static final String FragInvitedFriends="FragInvitedFriends";
	public static final String FragMyRewardsOffer="FragMyRewardsOffer";
	public static final String FragRedeemOffers="FragRedeemOffers";
	public static final String FragTermsOf="FragTermsOf";
	public static final String FragViewUsage="FragViewUsage";

    /**
     * These two values end in Fragment and differ from their field names, so compare against the
     * constant rather than the field name.
     */
    public static final String FragDailyReward="DailyRewardFragment";
    public static final String FragInputInvitationCode="InputInvitationCodeFragment";

}
