/*
 * Turns the system's close-system-dialogs broadcast into home-key and recent-apps callbacks on a
 * HomeKeyListener. setListener must come before register, because the receiver is only created
 * there. The registered flag keeps register and unregister from running twice in a row. After
 * release, register does nothing until setListener is called again.
 */
package com.bravoria.call;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

public class HomeKeyWatcher {
	private Context context;
	private IntentFilter filter;
	private HomeKeyListener listener;
	private SystemDialogReceiver receiver;
	private boolean registered = false;
	
	public HomeKeyWatcher(Context context) {
		this.context = context;
		filter = new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
	}


	public void register() {
		// With no receiver there is nothing to register, and the flag stops a second registration
		// of the same receiver.
		if (receiver == null || registered) {
			return;
		}
		registered = true;
		context.registerReceiver(receiver, filter);
	}

	/**
	 * Creates the receiver that register needs; each call makes a new instance.
	 */
	public void setListener(HomeKeyListener listener) {
		this.listener = listener;
		receiver = new SystemDialogReceiver();
	}
	
	public void unregister() {
		// Android throws IllegalArgumentException when unregistering a receiver that is not
		// registered, so the flag guards this call.
		if (receiver == null || !registered) {
			return;
		}
		registered = false;
		context.unregisterReceiver(receiver);
	}

	public void release(){
		unregister();
		listener = null;
		receiver = null;
	}

	class SystemDialogReceiver extends BroadcastReceiver{
		final String reasonKey = "reason";
		final String recentAppsReason = "recentapps";
		final String homeKeyReason = "homekey";

		@Override
		public void onReceive(Context context, Intent intent) {
			if(intent.getAction().equals(Intent.ACTION_CLOSE_SYSTEM_DIALOGS)){
				// The reason extra says what closed the dialogs. A missing extra, or any reason
				// other than the two handled here, is ignored. The listener check covers
				// broadcasts that arrive after release.
				String reason = intent.getStringExtra(reasonKey);
				if(reason != null && listener != null){
					if(reason.equals(homeKeyReason)){
						listener.onHomeKeyPressed();
					}else if(reason.equals(recentAppsReason)){
						listener.onRecentAppsPressed();
					}
				}
			}
		}
	}
	
	public interface HomeKeyListener{
		public void onRecentAppsPressed();
		public void onHomeKeyPressed();
	}
}
