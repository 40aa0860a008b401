package com.velnenor.xperiatransfermobile2.ui.custom;

import java.util.Observer;

/**
 * Interface for observers interested in content state changes.
 */
public interface ContentObserver extends Observer {

    /**
     * Returns the current total progress.
     *
     * @return the current total progress
     */
    int getCurrentTotalProgress();

}
