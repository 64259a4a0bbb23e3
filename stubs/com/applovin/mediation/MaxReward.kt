/*
 * STAND-IN of the AppLovin MAX SDK (an ad service, not rebuilt here): the reward of a rewarded ad.
 */
package com.applovin.mediation

class MaxReward(val amount: Int, val label: String)
