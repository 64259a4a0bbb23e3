/*
 * Privacy settings read from the "privacySettings" configuration section: "consent" ("given",
 * "denied", anything else unknown), "childDirected" and "underAge". The section fixes them for
 * the session, so no consent update is ever sent to listeners.
 */
package com.privotec.ttplugins.ttpcore.services;

import android.util.Log;

import com.privotec.ttplugins.ttpcore.enums.ConsentType;
import com.privotec.ttplugins.ttpcore.interfaces.PrivacySettings;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

public class TTPPrivacySettingsImpl implements PrivacySettings {
    private static final String TAG = "TTPPrivacySettings";

    private final JSONObject settings;

    public TTPPrivacySettingsImpl(JSONObject settings) {
        this.settings = settings;
    }

    @Override
    public ConsentType getConsent() {
        switch (settings.optString("consent")) {
            case "given":
                return ConsentType.GIVEN;
            case "denied":
                return ConsentType.DENIED;
            default:
                return ConsentType.UNKNOWN;
        }
    }

    @Override
    public Map<String, Object> getPrivacyMap() {
        Map<String, Object> privacyMap = new HashMap<>();
        for (Iterator<String> keys = settings.keys(); keys.hasNext(); ) {
            String key = keys.next();
            privacyMap.put(key, settings.opt(key));
        }
        return privacyMap;
    }

    @Override
    public void addListener(Listener listener) {
        Log.d(TAG, "addListener::consent is fixed by the configuration, no update will follow");
    }
}
