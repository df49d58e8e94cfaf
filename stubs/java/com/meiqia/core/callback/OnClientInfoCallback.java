// A stand-in for the Meiqia SDK's OnClientInfoCallback, written for this app's calls: the answer
// to MQManager.setClientInfo.
package com.meiqia.core.callback;

public interface OnClientInfoCallback {

    void onSuccess();

    void onFailure(int code, String message);
}
