package com.belrito.android.xsilibrary.core;

/**
 * The user's call center agent state.
 */
public class CallCenterData {

	private String agentACDState;
	private String agentUnavailableCode;

	public String getAgentACDState() {
		return agentACDState;
	}

	public void setAgentACDState(String agentACDState) {
		this.agentACDState = agentACDState;
	}

	public String getAgentUnavailableCode() {
		return agentUnavailableCode;
	}

	public void setAgentUnavailableCode(String agentUnavailableCode) {
		this.agentUnavailableCode = agentUnavailableCode;
	}

	public void setUnavailableCodesData(CallCenterUnavailableCodesData unavailableCodesData) {
		// Nothing reads the unavailable codes; XsiRequestManager still fetches and sets them.
	}
}
