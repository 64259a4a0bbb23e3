/*
 * Remote configuration: when enabled, each listener receives the parameters once they are ready.
 */
package com.privotec.ttplugins.ttpcore.interfaces;

import org.json.JSONObject;

public interface RemoteConfig {
    interface Listener {
        void onRemoteConfigReady(JSONObject parameters);
    }

    boolean isEnabled();

    void addListener(Listener listener);
}
