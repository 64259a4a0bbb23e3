/*
 * A service of the plug-in suite, registered in the service map, that reports its own version.
 */
package com.privotec.ttplugins.ttpcore.interfaces.internal;

public interface TTPService {
    String getServiceVersion();
}
