/*
 * Holds the state shared by a content operation: which of backup, restore or merge it is, the
 * context, the encryption password, and one listener to be told when the operation is done,
 * canceled or failed.
 */
package com.velnenor.xperiatransfermobile2.content.receiver.contentimport;

import android.content.Context;
import android.os.AsyncTask;

public abstract class ContentOperation {

    public enum Operation {
        BACKUP,
        RESTORE,
        MERGE
    }

    public interface OperationListener {
        public void onOperationDone(Operation operation, ImportContentInformation data);

        public void onOperationCanceled(Operation operation);

        public void onOperationFailed(Operation operation, ImportContentInformation data);
    }

    protected Operation mOperation;

    protected AsyncTask<String, Void, Boolean> mTask;

    protected Context mContext;

    protected String mEncryptionPassword;

    protected OperationListener mListener;

    public ContentOperation(Operation operation, Context context, String password) {
        mOperation = operation;
        mContext = context;
        mEncryptionPassword = password;
    }

    /**
     * Replaces any listener set before, so only the last one added is kept and told of results.
     */
    public void addOperationListener(OperationListener operationListener){
        mListener = operationListener;
    }
}
