package com.velnenor.libxtadditionals;

/**
 * Container class for content, sent via listeners.
 */
public class OperationContent {

    private String mFilePath;

    /**
     * The path is stored as given; null is not rejected.
     */
    public OperationContent(String filePath) {
        super();
        mFilePath = filePath;
    }

    public String getFilePath() {
        return mFilePath;
    }
}
