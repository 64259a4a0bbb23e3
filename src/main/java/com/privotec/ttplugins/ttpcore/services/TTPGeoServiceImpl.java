/*
 * The user's country from the device locale.
 */
package com.privotec.ttplugins.ttpcore.services;

import com.privotec.ttplugins.ttpcore.interfaces.GeoService;

import java.util.Locale;

public class TTPGeoServiceImpl implements GeoService {
    @Override
    public String getGeo() {
        return Locale.getDefault().getCountry();
    }
}
