// Stand-in for the Baidu Map SDK's MKGeneralListener (engine status callbacks).
package com.baidu.mapapi;

public interface MKGeneralListener {

	void onGetNetworkState(int state);

	void onGetPermissionState(int state);
}
