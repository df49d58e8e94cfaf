// A stand-in for the Meiqia SDK's MQManager, written for this app's calls: a local chat service
// that keeps the client info for the conversation screen; answers arrive on the main thread.
package com.meiqia.core;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.meiqia.core.callback.OnClientInfoCallback;
import com.meiqia.core.callback.OnInitCallBackOn;

import java.util.Collections;
import java.util.Map;
import java.util.TreeMap;

public class MQManager {

    private static MQManager sInstance;
    private static final Handler sMainHandler = new Handler(Looper.getMainLooper());

    private final Map<String, String> mClientInfo = new TreeMap<String, String>();

    public static void init(Context context, String appKey, final OnInitCallBackOn callback) {
        getInstance(context);
        sMainHandler.post(new Runnable() {
            @Override
            public void run() {
                callback.onSuccess();
            }
        });
    }

    public static synchronized MQManager getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new MQManager();
        }
        return sInstance;
    }

    public void setClientInfo(Map<String, String> info, final OnClientInfoCallback callback) {
        synchronized (mClientInfo) {
            mClientInfo.clear();
            mClientInfo.putAll(info);
        }
        sMainHandler.post(new Runnable() {
            @Override
            public void run() {
                callback.onSuccess();
            }
        });
    }

    /** The client info last given, for the conversation screen. */
    public Map<String, String> getClientInfo() {
        synchronized (mClientInfo) {
            return Collections.unmodifiableMap(new TreeMap<String, String>(mClientInfo));
        }
    }
}
