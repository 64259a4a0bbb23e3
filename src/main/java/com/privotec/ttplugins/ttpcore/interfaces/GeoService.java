/*
 * The user's country as a two-letter code.
 */
package com.privotec.ttplugins.ttpcore.interfaces;

public interface GeoService {
    String getGeo();
}
