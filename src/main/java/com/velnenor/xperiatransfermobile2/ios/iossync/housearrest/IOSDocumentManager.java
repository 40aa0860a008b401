package com.velnenor.xperiatransfermobile2.ios.iossync.housearrest;

import com.velnenor.xperiatransfermobile2.ios.backup.app.App;
import com.velnenor.xperiatransfermobile2.util.TransferLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Singleton used by the house_arrest calls to save lists of documents to transfer from the iOS
 * device.
 */
public class IOSDocumentManager {
    private static final boolean DEBUG = false;
    /**
     * Lazy creation without synchronization; it assumes callers run on one thread.
     */
    private static IOSDocumentManager sInstance;
    private HashMap<String, App> mAppsWithDocuments = new HashMap<String, App>();

    private int mDocsCount;

    private long mDocsSize;

    public static IOSDocumentManager getInstance() {
        if (sInstance == null) {
            sInstance = new IOSDocumentManager();
        }
        return sInstance;
    }

    /**
     * Add iOS document to the list of documents to transfer.
     *
     * @param app the app
     * @param document the document
     */
    public void addDocument(App app, IOSDocumentFile document) {
        // Duplicates are checked across all apps, so the first app that records a name and size
        // keeps it.
        if (isDocumentDuplicate(document)) {
            return;
        }

        // Reuses the stored App instance so that every document for one bundle id lands in a
        // single list.
        if (mAppsWithDocuments.containsKey(app.getBundleIdentifier())) {
            app = mAppsWithDocuments.get(app.getBundleIdentifier());
        }
        app.getDocumentsList().add(document);
        // Add the app to the apps list
        mAppsWithDocuments.put(app.getBundleIdentifier(), app);
        // Totals grow only for documents that were actually added, so count and size match the
        // stored lists.
        mDocsSize += document.getFileSize();
        mDocsCount++;
    }

    /**
     * Clear documents list forcing to collect the list of documents again.
     */
    public void clearDocuments() {
        // Clears the map and each App's document list, so re-collecting into those same
        // instances starts from empty lists.
        mDocsCount = 0;
        mDocsSize = 0;
        for (App app : mAppsWithDocuments.values()) {
            app.getDocumentsList().clear();
        }
        mAppsWithDocuments.clear();
    }

    /**
     * Return the apps that have documents to transfer.
     * @return apps with documents
     */
    public List<App> getAppsWithDocuments() {
        return new ArrayList<App>(mAppsWithDocuments.values());
    }

    /**
     * Get the number of documents.
     * @return the number of documents
     */
    public int getDocumentsCount() {
        TransferLog.d("mDocsCount = " + mDocsCount);
        return mDocsCount;
    }

    /**
     * Get the documents size.
     *
     * @return the total size of the documents
     */
    public long getDocumentsSize() {
        TransferLog.d("mDocsSize = " + mDocsSize);
        return mDocsSize;
    }

    /**
     * Find if a document is already in the documents list.
     * @param document the document
     * @return true if the document is duplicate
     */
    public boolean isDocumentDuplicate(IOSDocumentFile document) {
        // Linear scan over every app's list, so the cost of each addition grows with the total
        // number of documents.
        for (App app : getAppsWithDocuments()) {
            if (app.getDocumentsList().contains(document)) {
                return true;
            }
        }
        return false;
    }
}
