package com.drarelin.ngage;

/**
 * Set with nGage.setInterstitialListener; the showInterstitial calls report through it.
 */
public interface nGageInterstitialListener {

	/**
	 * @param shown - whether the interstitial is displayed
	 * @param message - what happened, or the error
	 */
	void nGageInterstitial(boolean shown, String message);

}
