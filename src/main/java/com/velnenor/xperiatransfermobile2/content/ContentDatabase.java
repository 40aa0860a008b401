package com.velnenor.xperiatransfermobile2.content;

import com.velnenor.xperiatransfermobile2.util.XTConstants;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

/**
 * Database for all the content information that has to be handled
 */
public class ContentDatabase {

    /**
     * Enumeration for Observable types
     */
    public enum ObserverType {
        /**
         * For initial greeting Observers
         */
        GREET,
        /**
         * For content extraction Observers
         */
        EXTRACTION,
        /**
         * For content transfer Observers
         */
        TRANSFER,
        /**
         * For holding content information Observers
         */
        CONTENT_INFO,
        /**
         * For Backup and restore Observers
         */
        BACKUP_RESTORE,
    }

    /**
     * Holds the contents
     */
    HashMap<ObserverType, DataContent> mContentMap = new HashMap<ObserverType, DataContent>(
            ObserverType.values().length);

    /**
     * Observable which contains the Contents inserted into the DataBase. It ensures that the observer is being notified with
     * the correct Contents when calling {@link Observer#update(java.util.Observable, Object)}
     */
    public class DataContent extends Observable {

        /**
         * Map to save the {@link ContentInformation} for this specific {@link ObserverType}.
         */
        private Map<Content, ContentInformation> mContents;

        /**
         * The {@link ObserverType} for this object.
         */
        private ObserverType mObserverType;

        /**
         * Constructor.
         *
         * @param type
         *            The {@link ObserverType}.
         */
        protected DataContent(final ObserverType type) {
            this(type, new HashMap<Content, ContentInformation>());
        }

        /**
         * Constructor.
         *
         * @param type
         *            The {@link ObserverType}.
         * @param contents
         *            The {@link ContentInformation}.
         */
        protected DataContent(final ObserverType type,
                final Map<Content, ContentInformation> contents) {
            mContents = contents;
            mObserverType = type;
        }

        @Override
        public void addObserver(Observer o) {
            super.addObserver(o);
            // Calling notifyChange here gives a new observer the current contents at once.
            // Existing observers of this type are notified again as well.
            notifyChange();
        }

        /**
         * Getter for ContentInformation.
         *
         * @return the List of ContentInformations
         */
        protected List<ContentInformation> getContents() {
            // The values are copied, so observers and callers can sort or reorder the list without
            // changing the map.
            return new ArrayList<ContentInformation>(mContents.values());
        }

        /**
         * Getter for ObserverType.
         *
         * @return the ObserverType
         */
        protected ObserverType getObserverType() {
            return mObserverType;
        }

        /**
         * method which removes a {@link ContentInformation} from the database
         *
         * @param information
         *            {@link ContentInformation} to remove
         */
        protected void removeContent(ContentInformation information) {
            // Entries are keyed by content type, so any information with the same type is removed,
            // not only this instance.
            mContents.remove(information.getContentType());
            notifyChange();
        }

        /**
         * Updates a list with {@link ContentInformation} information.
         *
         * @param contents
         *            The {@link ContentInformation} to update.
         */
        protected void updateContent(
                final List<? extends ContentInformation> contents) {
            for (ContentInformation contentInformation : contents) {
                mContents.put(contentInformation.getContentType(), contentInformation);
            }
            notifyChange();
        }

        /**
         * Updates a {@link ContentInformation}.
         *
         * @param information
         *            The {@link ContentInformation}.
         */
        protected void updateContent(final ContentInformation information) {
            // A content type holds one entry per observer type, so a later put replaces the
            // earlier information for that content.
            mContents.put(information.getContentType(), information);
            notifyChange();
        }

        /**
         * Notifies the Observers of a change.
         */
        private void notifyChange() {
            setChanged();
            // Every observer gets a fresh list snapshot. setChanged is needed first, because
            // Observable ignores notifyObservers otherwise.
            notifyObservers(getContents());
        }
    }

    /**
     * private method which returns a {@link DataContent} of a specific {@link ObserverType}. If the
     * the type does not exist, it is created.
     *
     * @param type
     *            The {@link ObserverType} to get
     * @return The {@link DataContent}
     */
    private DataContent getDataContent(ObserverType type) {
        DataContent dataContent = mContentMap.get(type);
        if (dataContent == null) {
            // The entry is created lazily, so even read and remove calls create an empty entry for
            // the type.
            dataContent = new DataContent(type);
            mContentMap.put(type, dataContent);
        }

        return dataContent;
    }

    /**
     * Puts WiFi list to last position.
     */
    private List<ContentInformation> putWiFiToLastPosition(List<ContentInformation> informationList) {
        int numberOfInfoList = informationList.size();
        // 14 is the content ID of the WiFi list
        if (numberOfInfoList > 1
                && informationList.get(numberOfInfoList - 1).getContentType().getID()
                != XTConstants.CONTENT_ID_WIFI_NETWORKS) {
            for (int index = 0; index < numberOfInfoList; index++) {
                ContentInformation information = informationList.get(index);
                if (information.getContentType().getID() == XTConstants.CONTENT_ID_WIFI_NETWORKS) {
                    // put WiFi list information to last of the list.
                    informationList.remove(index);
                    informationList.add(information);
                    break;
                }
            }
        }

        return informationList;
    }

    /**
     * {@link Observer} for getting notices of a specific {@link ObserverType}. The {@link Observer}
     * will get an initial update right after it is added.
     *
     * @param observer
     *            The {@link Observer} to add
     * @param observerType
     *            The {@link ObserverType}.
     */
    public void addObserver(Observer observer, ObserverType observerType) {
        DataContent dataContent = getDataContent(observerType);
        dataContent.addObserver(observer);
    }

    /**
     * Remove {@link DataContent} base on ObserverType
     */
    public void clearContentForObserverType(ObserverType type) {
        // Observers of the removed DataContent stay attached to it and stop getting updates. A
        // later call for this type makes a new, empty DataContent.
        mContentMap.remove(type);
    }

    /**
     * Get a list of contents that are related to the {@link ObserverType}.
     *
     * @param observerType
     *            The {@link ObserverType} that was used for the {@link #addObserver(Observer, ObserverType)}
     *            method.
     */
    public List<ContentInformation> getContent(ObserverType observerType) {
        DataContent dataContent = getDataContent(observerType);
        List<ContentInformation> contentList = dataContent.getContents();
        // Sorting uses the natural ordering of ContentInformation. The ID-14 entry is then moved
        // to the end, overriding that order.
        Collections.sort(contentList);
        return putWiFiToLastPosition(contentList);
    }

    /**
     * Method which removes contents from a specific {@link ObserverType}
     *
     * @param observerType
     *            the {@link ObserverType}
     * @param contentInfo
     *            the {@link ContentInformation} to remove
     */
    public void removeContent(ObserverType observerType, ContentInformation contentInfo) {
        DataContent dataContent = getDataContent(observerType);
        dataContent.removeContent(contentInfo);
    }

    /**
     * {@link Observer} for removing the listener of a specific {@link ObserverType}.
     *
     * @param observer
     *            The {@link Observer} to remove
     * @param observerType
     *            The {@link ObserverType}
     */
    public void removeObserver(Observer observer, ObserverType observerType) {
        DataContent dataContent = getDataContent(observerType);
        dataContent.deleteObserver(observer);
    }

    /**
     * Update a single entry to the database. The entry will be added to the database if it does
     * not exist there, otherwise it will be replaced.
     *
     * @param type
     *            Type of list.
     * @param content
     *            The content to update.
     */
    public void updateContent(
            final ObserverType type,
            final ContentInformation content) {

        DataContent dataContent = getDataContent(type);
        dataContent.updateContent(content);
    }

    /**
     * Update all entries of the list. Entry will be added to the database if it does not exist
     * there, otherwise it will be replaced.
     *
     * @param type
     *            Type of list.
     * @param contents
     *            The content to update.
     */
    public void updateContent(
            final ObserverType type,
            final List<? extends ContentInformation> contents) {

        DataContent dataContent = getDataContent(type);
        dataContent.updateContent(contents);
    }
}
