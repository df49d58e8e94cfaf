// A stand-in for the Meiqia SDK's OnInitCallBackOn, written for this app's calls: the answer to
// MQManager.init.
package com.meiqia.core.callback;

public interface OnInitCallBackOn {

    void onSuccess();

    void onFailure(int code, String message);
}
