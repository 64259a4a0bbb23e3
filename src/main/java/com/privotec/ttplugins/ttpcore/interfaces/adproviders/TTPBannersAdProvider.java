/*
 * The banners provider of the ad-provider service.
 */
package com.privotec.ttplugins.ttpcore.interfaces.adproviders;

public interface TTPBannersAdProvider {
}
