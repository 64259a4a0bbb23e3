/*
 * Reads the privacy map of the privacy settings: "consent" ("given", "denied" or "unknown"),
 * "childDirected" and "underAge". Missing entries read as no consent and false.
 */
package com.privotec.ttplugins.ttpcore.common;

import java.util.Map;

public class TTPConsentData {
    private final Map<String, Object> privacyMap;

    public TTPConsentData(Map<String, Object> privacyMap) {
        this.privacyMap = privacyMap;
    }

    public boolean gotConsent() {
        return "given".equals(privacyMap.get("consent"));
    }

    public boolean tagForChildDirectedTreatment() {
        return Boolean.TRUE.equals(privacyMap.get("childDirected"));
    }

    public boolean isUA() {
        return Boolean.TRUE.equals(privacyMap.get("underAge"));
    }
}
