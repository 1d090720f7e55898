/*
 * Runs on the UI thread to set PopupManager2's rootView to the current activity's decor root and
 * create an empty popupLayout, then sets allowCall so popups can be shown.
 */
package com.drarelin.ngage;

import android.view.ViewGroup;
import android.widget.RelativeLayout;

final class RootViewInitializer implements Runnable {
		final PopupManager2 owner;

		RootViewInitializer(PopupManager2 owner) {
			this.owner = owner;
		}

		public final void run() {
			
			owner.rootView = (ViewGroup) owner.owner.currentActivity.getWindow().getDecorView().getRootView();

			owner.popupLayout = new RelativeLayout(owner.owner.currentActivity);

			
				owner.allowCall = true;
		}
		
	}
