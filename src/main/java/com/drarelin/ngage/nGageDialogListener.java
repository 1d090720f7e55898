package com.drarelin.ngage;

/**
 * nGage.onCreate calls willDialogShow with true when statusMessage is null.
 */
public interface nGageDialogListener {
	
	/**
	 * Called with whether the engagement dialog can be shown.
	 */
	void willDialogShow(boolean shown);

	/**
	 * @param event - event code
	 * @param data - additional data for the event
	 */
	void dialogDetails(int event, String data);
	
}
