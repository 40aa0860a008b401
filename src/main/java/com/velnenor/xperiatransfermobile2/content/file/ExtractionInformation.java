package com.velnenor.xperiatransfermobile2.content.file;

import java.io.File;

/**
 * Information extraction for the data allowing removing transmitted content
 */
public class ExtractionInformation extends FileInformation {
    /**
     * The count is taken from the caller, replacing whatever the folder tally found.
     */
    public ExtractionInformation(File extractFolder, int transferred) {
        super(extractFolder);
        setCount(transferred);
    }

    /**
     * Each folder is counted as given, one path per argument, so a single directory is tallied
     * file by file while several arguments are only summed by their own length.
     */
    public ExtractionInformation(File... extractFolder) {
        super(extractFolder);
    }
}
