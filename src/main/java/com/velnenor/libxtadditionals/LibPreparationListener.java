package com.velnenor.libxtadditionals;

/**
 * Listener for notice of the pre-processing step being finished.
 */
public interface LibPreparationListener {

    /**
     * Callback for when pre-processing work ended.
     */
    public void onPreparationFinished();

}
