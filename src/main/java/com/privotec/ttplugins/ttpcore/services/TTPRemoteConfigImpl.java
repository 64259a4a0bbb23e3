/*
 * Remote config in its plainest form: the "remoteConfig" configuration section is the parameter
 * set, delivered to each listener on the main looper.
 */
package com.privotec.ttplugins.ttpcore.services;

import android.os.Handler;
import android.os.Looper;

import com.privotec.ttplugins.ttpcore.interfaces.RemoteConfig;

import org.json.JSONObject;

public class TTPRemoteConfigImpl implements RemoteConfig {
    private final JSONObject parameters;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public TTPRemoteConfigImpl(JSONObject parameters) {
        this.parameters = parameters;
    }

    @Override
    public boolean isEnabled() {
        return true;
    }

    @Override
    public void addListener(Listener listener) {
        mainHandler.post(() -> listener.onRemoteConfigReady(parameters));
    }
}
