/*
 * Impression-level revenue of one shown ad.
 */
package com.privotec.ttplugins.ttpcore.interfaces.adproviders;

/**
 * A value object: all five fields are final and are set once in the constructor, so one instance
 * can be passed to attribution and to listeners unchanged.
 */
public class TTPILRDData {
    /**
     * A primitive double, so it is never null, unlike the boxed Double revenues of load callbacks.
     * Currency and precision are kept as the strings given.
     */
    private final double revenue;
    private final String currency;
    private final String precision;
    private final String creativeIdentifier;
    private final String adUnitID;

    public TTPILRDData(double revenue, String currency, String precision, String creativeIdentifier, String adUnitID) {
        this.revenue = revenue;
        this.currency = currency;
        this.precision = precision;
        this.creativeIdentifier = creativeIdentifier;
        this.adUnitID = adUnitID;
    }

    public double getRevenue() {
        return revenue;
    }

    public String getCurrency() {
        return currency;
    }

    public String getPrecision() {
        return precision;
    }

    public String getCreativeIdentifier() {
        return creativeIdentifier;
    }

    public String getAdUnitID() {
        return adUnitID;
    }
}
