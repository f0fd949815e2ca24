/*
 * Timer task whose every run asks the shared MSRP chat manager to check for MSRP inactivity.
 */
package com.belrito.android.sipsimple;

import com.belrito.android.common.chat.MockMSRPChatManager;

import java.util.TimerTask;

public class MSRPTimeoutTimerTask extends TimerTask {

	@Override
	public void run() {
		MockMSRPChatManager.getInstance().checkMSRPInactivity();
	}

}
