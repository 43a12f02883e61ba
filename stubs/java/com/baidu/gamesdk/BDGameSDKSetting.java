/* Stand-in for the Baidu game SDK's settings (com.baidu.gamesdk.BDGameSDKSetting). */
package com.baidu.gamesdk;

public class BDGameSDKSetting {

	public enum Domain { DEBUG, RELEASE }

	public enum Orientation { PORTRAIT, LANDSCAPE }

	private int appId;
	private String appKey;
	private Domain domain;
	private Orientation orientation;

	public void setAppID(int appId) {
		this.appId = appId;
	}

	public void setAppKey(String appKey) {
		this.appKey = appKey;
	}

	public void setDomain(Domain domain) {
		this.domain = domain;
	}

	public void setOrientation(Orientation orientation) {
		this.orientation = orientation;
	}
}
