/*
 * The user's privacy choices: the consent state, the flags as a map, and listeners told of a
 * consent update.
 */
package com.privotec.ttplugins.ttpcore.interfaces;

import com.privotec.ttplugins.ttpcore.enums.ConsentType;

import java.util.Map;

public interface PrivacySettings {
    interface Listener {
        void onConsentUpdate();
    }

    ConsentType getConsent();

    Map<String, Object> getPrivacyMap();

    void addListener(Listener listener);
}
