/*
 * One app-open ad object: loads a key, shows, and in preload mode keeps a count of ads ready.
 */
package com.privotec.ttplugins.ttpcore.interfaces.adproviders;

import android.app.Activity;

public interface TTPAppOpenAd extends TTPAd {
    void setPreloadNumOfAds(int numOfAds);

    void setAdListener(TTPAppOpenAdListener listener);

    void loadAd(Activity activity, String key);

    void show(Activity activity);
}
