/*
 * Wraps the DeltaDNA SDK singleton so plugin code reaches it through one object. Each call other
 * than the constructor and initialise goes through DDNA.instance(), so initialise has to run
 * before them. haveInstance lets callers check that first without handling NotInitialisedException
 * themselves.
 */
package com.privotec.ttplugins.analyticsagents.deltadna;

import androidx.annotation.Nullable;

import com.deltadna.android.sdk.DDNA;
import com.deltadna.android.sdk.Engagement;
import com.deltadna.android.sdk.Event;
import com.deltadna.android.sdk.exceptions.NotInitialisedException;
import com.deltadna.android.sdk.helpers.Settings;
import com.deltadna.android.sdk.listeners.EngageListener;
import com.deltadna.android.sdk.listeners.EventListener;
import com.privotec.ttplugins.ttpcore.common.TTPAppInfo;

public class DeltaDNABridge {

    private TTPAppInfo mAppInfo;

    DeltaDNABridge(final TTPAppInfo appInfo) {
        mAppInfo = appInfo;
    }

    public String getRegistrationId() {
        return DDNA.instance().getRegistrationId();
    }

    public Settings getSettings() {
        return DDNA.instance().getSettings();
    }

    @Nullable
    public String getUserId() {
        return DDNA.instance().getUserId();
    }

    boolean haveInstance() {
        try {
            // Reports false rather than letting the exception escape when the SDK has not been
            // initialised.
            return DDNA.instance() != null;
        } catch (NotInitialisedException e) {
            return false;
        }
    }

    public void initialise(final DDNA.Configuration configuration, final EventListener listener) {
        // Registers the listener on the instance that initialise returns, in a single chained
        // call.
        DDNA.initialise(configuration).register(listener);
    }

    boolean isStarted() {
        return DDNA.instance().isStarted();
    }

    public void recordEvent(final Event event) {
        DDNA.instance().recordEvent(event);
    }

    public void recordEvent(final String eventName) {
        DDNA.instance().recordEvent(eventName);
    }

    public <E extends Engagement> DDNA requestEngagement(final E engagement, final EngageListener<E> listener) {
        // Hands back the DDNA instance from the SDK so callers can chain further calls on it.
        return DDNA.instance().requestEngagement(engagement,listener);
    }

    public void startSdk() {
        DDNA.instance().startSdk();
    }

    public void stopSdk() {
        DDNA.instance().stopSdk();
    }
}
