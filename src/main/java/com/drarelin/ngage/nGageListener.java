package com.drarelin.ngage;

/**
 * Set with nGage.setRewardListener; getPendingRewards reports through it.
 */
public interface nGageListener {

	/**
	 * @param amount - currency amount, 0 when no reward was fetched
	 * @param claimToken - the reward's claim token, null when no reward was fetched
	 */
	void nGageReward(int amount, String claimToken);

}
