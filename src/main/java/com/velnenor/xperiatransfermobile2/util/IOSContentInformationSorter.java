/*
 * Holds a list of iOS content entries and sorts it in place by content type name, ignoring case;
 * the sort method returns the sorter so a caller can chain getList.
 */
package com.velnenor.xperiatransfermobile2.util;

import com.velnenor.xperiatransfermobile2.ui.receiver.ios.IOSContentInformation;

import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;

/**
 * Represents a class which sort the content information of iOS at root
 */
public class IOSContentInformationSorter {

    private LinkedList<? extends IOSContentInformation> mList;

    public IOSContentInformationSorter(LinkedList<? extends IOSContentInformation> list) {
        // The caller's own list is stored, not a copy, so sorting changes it for the caller too.
        mList = list;
    }

    public LinkedList<? extends IOSContentInformation> getList(){
        return mList;
    }

    public IOSContentInformationSorter sortContentByAlphabeticalOrder(){
        Collections.sort(mList, new Comparator<IOSContentInformation>() {
            @Override
            public int compare(IOSContentInformation object1, IOSContentInformation object2) {
                // Compares enum constant names, so CALENDAR sorts before PHOTOS.
                return object1.getContentType().name().compareToIgnoreCase(object2.getContentType().name());
            }
        });
        return this;
    }
}
