package com.belsano.helper;

/**
 * What the game buys: its own order id, the goods and the amount in yuan.
 */
public class NBPayInfo {

	private String cpOrderId;
	private String goodsId;
	private String goodsName;
	private String goodsDesc;
	private int orderAmount;
	private String cpExtra;

	public String getCpOrderId() {
		return cpOrderId;
	}

	public void setCpOrderId(String cpOrderId) {
		this.cpOrderId = cpOrderId;
	}

	public String getGoodsId() {
		return goodsId;
	}

	public void setGoodsId(String goodsId) {
		this.goodsId = goodsId;
	}

	public String getGoodsName() {
		return goodsName;
	}

	public void setGoodsName(String goodsName) {
		this.goodsName = goodsName;
	}

	public void setGoodsDesc(String goodsDesc) {
		this.goodsDesc = goodsDesc;
	}

	public int getOrderAmount() {
		return orderAmount;
	}

	public void setOrderAmount(int orderAmount) {
		this.orderAmount = orderAmount;
	}

	public String getCpExtra() {
		return cpExtra;
	}

	@Override
	public String toString() {
		return "NBPayInfo{cpOrderId=" + cpOrderId + ", goodsId=" + goodsId + ", goodsName="
				+ goodsName + ", goodsDesc=" + goodsDesc + ", orderAmount=" + orderAmount
				+ ", cpExtra=" + cpExtra + "}";
	}
}
