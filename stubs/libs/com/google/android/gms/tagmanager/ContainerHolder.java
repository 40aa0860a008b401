/*
 * Replacement for Google Tag Manager v4 (play-services-tagmanager), which no registry here serves
 * whole. Only the member the app calls.
 */
package com.google.android.gms.tagmanager;

/**
 * Holds the current container.
 */
public class ContainerHolder {

    private final Container mContainer;

    ContainerHolder(Container container) {
        mContainer = container;
    }

    /**
     * @return the container held
     */
    public Container getContainer() {
        return mContainer;
    }
}
