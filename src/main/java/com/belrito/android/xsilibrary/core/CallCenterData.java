/*
 * Pairs an agent's call center state with the group's unavailable codes. XsiParser fills only the
 * state and the code, so the codes object stays null until setUnavailableCodesData is called.
 */
package com.belrito.android.xsilibrary.core;

/**
 * The user's call center agent state, with the unavailable codes of the user's group.
 */
public class CallCenterData {

	private String agentACDState;
	/**
	 * Null when the answer had no agentUnavailableCode element.
	 */
	private String agentUnavailableCode;
	private CallCenterUnavailableCodesData unavailableCodesData;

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

	public CallCenterUnavailableCodesData getUnavailableCodesData() {
		return unavailableCodesData;
	}

	public void setUnavailableCodesData(CallCenterUnavailableCodesData unavailableCodesData) {
		this.unavailableCodesData = unavailableCodesData;
	}
}
