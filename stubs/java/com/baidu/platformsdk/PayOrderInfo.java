/* Stand-in for the Baidu platform SDK's order (com.baidu.platformsdk.PayOrderInfo). */
package com.baidu.platformsdk;

public class PayOrderInfo {

	private String cooperatorOrderSerial;
	private String productName;
	private long totalPriceCent;
	private String cpUid;
	private String extInfo;

	public String getCooperatorOrderSerial() {
		return cooperatorOrderSerial;
	}

	public void setCooperatorOrderSerial(String cooperatorOrderSerial) {
		this.cooperatorOrderSerial = cooperatorOrderSerial;
	}

	public void setProductName(String productName) {
		this.productName = productName;
	}

	public long getTotalPriceCent() {
		return totalPriceCent;
	}

	public void setTotalPriceCent(long totalPriceCent) {
		this.totalPriceCent = totalPriceCent;
	}

	public void setCpUid(String cpUid) {
		this.cpUid = cpUid;
	}

	public void setExtInfo(String extInfo) {
		this.extInfo = extInfo;
	}
}
