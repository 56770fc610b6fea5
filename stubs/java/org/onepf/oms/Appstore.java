package org.onepf.oms;

/** Stand-in for OpenIAB's (org.onepf:openiab) Appstore: a store that may serve in-app billing. */
public interface Appstore {

    boolean isBillingAvailable(String packageName);
}
