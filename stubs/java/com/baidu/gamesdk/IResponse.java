/* Stand-in for the Baidu game SDK's answer callback (com.baidu.gamesdk.IResponse). */
package com.baidu.gamesdk;

public interface IResponse<T> {
	void onResponse(int resultCode, String resultDesc, T extraData);
}
