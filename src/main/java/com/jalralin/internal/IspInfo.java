/*
 * IspName holds the first line of an online answer, the cached answer for the network, or the
 * mobile operator name.
 */
package com.jalralin.internal;

/**
 * The ISP of a network; SuccessfulIspLookup is true when an online lookup found it.
 */
public class IspInfo {
    public String IspName;
    public boolean SuccessfulIspLookup;
}
