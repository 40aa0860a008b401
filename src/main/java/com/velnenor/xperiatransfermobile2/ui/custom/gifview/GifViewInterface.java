package com.velnenor.xperiatransfermobile2.ui.custom.gifview;

/**
 * Interface for GIF animation handling.
 */
public interface GifViewInterface {
    /**
     * Clear the current animation.
     */
    void clear();

    /**
     * Load a file to display in GIF animation view.
     *
     * @param fileToLoad File to load into view (asset file name, android asset path to the file
     *                   or file uri)
     */
    void load(String fileToLoad);
}
