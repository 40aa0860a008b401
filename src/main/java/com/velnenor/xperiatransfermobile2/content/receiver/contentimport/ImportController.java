/*
 * Routes each received content item to an importer chosen by its content type and reports the
 * outcome to registered ImportListener objects. Calendar, and contacts or conversations on devices
 * that restore through content providers, go to ContentImporter. Email accounts, call log, alarms
 * and home layout go to library importers whose anonymous listeners feed back into onOperationDone
 * and onOperationFailed. Music, photos, video and documents are reported done at once. Every other
 * type runs Backup, then Merge, then Restore, with each stage started from the previous stage's
 * done callback. Per-type countdown timers, held in a map shared by the start and completion
 * paths, fail an import that does not finish within its timeout.
 */
package com.velnenor.xperiatransfermobile2.content.receiver.contentimport;

import android.content.Context;
import android.os.CountDownTimer;
import android.os.Looper;

import com.velnenor.libxtadditionals.LibOperationListener;
import com.velnenor.libxtadditionals.OperationContent;
import com.velnenor.libxtadditionals.alarms.AlarmsImporter;
import com.velnenor.libxtadditionals.calls.CallLogImporter;
import com.velnenor.libxtadditionals.email.EmailAccountImporter;
import com.velnenor.libxtadditionals.home.HomeLayoutImporter;
import com.velnenor.xperiatransfermobile2.content.Content;
import com.velnenor.xperiatransfermobile2.content.ContentInformation;
import com.velnenor.xperiatransfermobile2.content.IContentInformation;
import com.velnenor.xperiatransfermobile2.content.encryption.Encryption;
import com.velnenor.xperiatransfermobile2.content.encryption.EncryptionTool;
import com.velnenor.xperiatransfermobile2.content.receiver.contentimport.backuprestore.Backup;
import com.velnenor.xperiatransfermobile2.content.receiver.contentimport.backuprestore.Restore;
import com.velnenor.xperiatransfermobile2.content.receiver.contentimport.merge.Merge;
import com.velnenor.xperiatransfermobile2.importing.ContentImportListener;
import com.velnenor.xperiatransfermobile2.importing.ContentImporter;
import com.velnenor.xperiatransfermobile2.ui.custom.RestoreProgressManager;
import com.velnenor.xperiatransfermobile2.util.DeviceManager;
import com.velnenor.xperiatransfermobile2.util.TransferLog;
import com.velnenor.xperiatransfermobile2.util.XTPreferences;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * This class is meant to function mostly as a bridge between the importers
 * and the app. It starts importing given content and notifies listeners of
 * import events.
 */
public class ImportController implements ContentOperation.OperationListener, ContentImportListener {
    /**
     * Handles content-provider imports; its results come back through the onContentProviderImport
     * callbacks below.
     */
    private ContentImporter mContentImporter;

    private CallLogImporter mCallLogImporter;

    private EmailAccountImporter mEmailAccountImporter;

    private HomeLayoutImporter mHomeImporter;

    private AlarmsImporter mAlarmsImporter;

    /**
     * Backup, Merge and Restore form a three-stage chain; each stage reports to this controller,
     * and onOperationDone starts the next stage.
     */
    private Backup mBackup;

    private Merge mMerge;

    private Restore mRestore;

    /**
     * The library importers' callbacks carry only an OperationContent, so each wrapper is kept
     * here to map a callback back to its content. importContent replaces it each time that type is
     * imported.
     */
    private ImportContentInformation mCallLogImportContentInformation;

    private ImportContentInformation mEmailImportContentInformation;

    private ImportContentInformation mHomeImportContentInformation;

    private ImportContentInformation mAlarmsImportContentInformation;

    private Context mContext;

    /**
     * Stored so that restoreHome can read the home layout content when it runs.
     */
    private ContentInformation mHomeLayoutContentInfo;

    private boolean mAreAppsInTransferList = false;

    private boolean mIsHomeLayoutInTransferList = false;

    /**
     * Notified in registration order; the list allows duplicates, so a listener added twice
     * receives every event twice.
     */
    private List<ImportListener> mListeners = new ArrayList<>();

    /**
     * Timers used for timeouts of the import processes, keyed by content type.
     * Elements are added only when the import process is started.
     */
    private Map<Content, CountDownTimer> mTimersMap = new HashMap<>();

    /**
     * This enum controls which of ImportListener's methods to call.
     * It is used by notifyListeners().
     */
    private enum ImportListenerMethod {
        IMPORT_CANCELED, IMPORT_DONE, IMPORT_FAILED, IMPORT_HOLD, IMPORT_RESTORE_PROGRESS_CHANGED
    }

    /**
     * @param encryption {@link Encryption} object enclosing the encryption settings for this current import.
     */
    public ImportController(Context context, Encryption encryption) {
        // One password is read here and shared by the backup, merge and restore stages.
        mContext = context;
        String password = EncryptionTool.getEncryptionPassword(context);

        mBackup = new Backup(mContext, password);
        // The controller registers for each stage before any stage starts, so every stage result
        // reaches onOperationDone or onOperationFailed.
        mBackup.addOperationListener(this);

        mMerge = new Merge(mContext, encryption, password);
        mMerge.addOperationListener(this);

        mRestore = new Restore(mContext, password);
        mRestore.addOperationListener(this);

        mContentImporter = new ContentImporter(mContext, encryption);
        mContentImporter.addListener(this);

        // The call log importer is the only importer here that reports progress, and it is created
        // for iOS transfers too.
        mCallLogImporter = new CallLogImporter(mContext, encryption, new LibOperationListener() {
            @Override
            public void onOperationProgress(long progress) {
                // Relies on importContent having stored mCallLogImportContentInformation before
                // the call log import was started.
                ContentInformation callLogContentInfo = mCallLogImportContentInformation.getMainContentInformation();
                callLogContentInfo.updateRestoreProgress(progress);
                RestoreProgressManager.getInstance().updateRemainingRestoreTime();
                notifyListeners(ImportListenerMethod.IMPORT_RESTORE_PROGRESS_CHANGED, callLogContentInfo);
            }

            @Override
            public void onRestoreComplete() {
            }

            @Override
            public void onOperationDone(OperationContent operationContent) {
                // The qualifier is needed because the anonymous class declares its own
                // onOperationDone with a different signature, which would otherwise hide the outer
                // method.
                ImportController.this.onOperationDone(ContentOperation.Operation.RESTORE, mCallLogImportContentInformation);
            }

            @Override
            public void onOperationFailed(OperationContent operationContent) {
                ImportController.this.onOperationFailed(ContentOperation.Operation.RESTORE, mCallLogImportContentInformation);
            }

            @Override
            public void onOperationCancelled() {
                // A cancel from any importer is forwarded as a RESTORE cancel, and listeners
                // receive it with no content.
                onOperationCanceled(ContentOperation.Operation.RESTORE);
            }
        });

        // For iOS transfers the constructor returns here, so the email account, home layout and
        // alarm importers stay null.
        if (XTPreferences.isIOSTransfer(context)) {
            return;
        }

        // Progress callbacks are ignored, so email account import reports only done, failed or
        // canceled.
        mEmailAccountImporter = new EmailAccountImporter(encryption, new LibOperationListener() {
            @Override
            public void onOperationProgress(long progress) {}
            @Override
            public void onRestoreComplete() {}
            @Override
            public void onOperationCancelled() {
                onOperationCanceled(ContentOperation.Operation.RESTORE);
            }
            @Override
            public void onOperationDone(OperationContent operationContent) {
                ImportController.this.onOperationDone(ContentOperation.Operation.RESTORE, mEmailImportContentInformation);
            }

            @Override
            public void onOperationFailed(OperationContent operationContent) {
                ImportController.this.onOperationFailed(ContentOperation.Operation.RESTORE, mEmailImportContentInformation);
            }
        });

        // Same wiring as the email importer; results map back through
        // mHomeImportContentInformation.
        mHomeImporter = new HomeLayoutImporter(encryption, new LibOperationListener() {
            @Override
            public void onOperationProgress(long progress) {}
            @Override
            public void onRestoreComplete() {}
            @Override
            public void onOperationCancelled() {
                onOperationCanceled(ContentOperation.Operation.RESTORE);
            }
            @Override
            public void onOperationDone(OperationContent operationContent) {
                ImportController.this.onOperationDone(ContentOperation.Operation.RESTORE, mHomeImportContentInformation);
            }

            @Override
            public void onOperationFailed(OperationContent operationContent) {
                ImportController.this.onOperationFailed(ContentOperation.Operation.RESTORE, mHomeImportContentInformation);
            }
        });

        // Same wiring again; results map back through mAlarmsImportContentInformation.
        mAlarmsImporter = new AlarmsImporter(encryption, new LibOperationListener() {
            @Override
            public void onOperationProgress(long progress) {}
            @Override
            public void onRestoreComplete() {}
            @Override
            public void onOperationCancelled() {
                onOperationCanceled(ContentOperation.Operation.RESTORE);
            }
            @Override
            public void onOperationDone(OperationContent operationContent) {
                ImportController.this.onOperationDone(ContentOperation.Operation.RESTORE, mAlarmsImportContentInformation);
            }

            @Override
            public void onOperationFailed(OperationContent operationContent) {
                ImportController.this.onOperationFailed(ContentOperation.Operation.RESTORE, mAlarmsImportContentInformation);
            }
        });
    }

    /**
     * Method for adding listener to notifications about import events.
     *
     * @param listener listener for import events
     */
    public void addImportListener(ImportListener listener) {
        // The list is not checked for duplicates.
        mListeners.add(listener);
    }

    /**
     * Removes listener.
     *
     * @param listener listener to be removed
     */
    public void removeImportListener(ImportListener listener) {
        // Removes only the first matching registration.
        mListeners.remove(listener);
    }

    /**
     * Preparation before the import process starts.
     *
     * @param contentInformations content informations list to be prepared for import.
     */
    public void prepareForImport(IContentInformation[] contentInformations) {
        // Only HOME_SCREEN_LAYOUT sets a flag; every other type is ignored.
        for (IContentInformation contentInfo : contentInformations) {
            switch (contentInfo.getContentType()) {
                case HOME_SCREEN_LAYOUT:
                    mIsHomeLayoutInTransferList = true;
            }
        }
    }

    /**
     * Exits from import process and weeds out the timers and workers.
     */
    public void stopImportContent() {
        // Provider imports are canceled first, then every pending timeout, so that no timer later
        // fires onImportFailed for an import already stopped.
        if (mContentImporter != null) {
            mContentImporter.cancelImportData();
            for (CountDownTimer importTimer : mTimersMap.values()) {
                if (importTimer != null) {
                    importTimer.cancel();
                }
            }
            mTimersMap.clear();
        }

        // These null checks matter for iOS transfers, where the alarms importer is never created.
        if (mAlarmsImporter != null) {
            mAlarmsImporter.cancelImport();
        }
        if (mCallLogImporter != null) {
            mCallLogImporter.cancelImport();
        }
    }

    /**
     * Starts import process for the given content.
     *
     * @param contentInformation content information to be imported.
     */
    public void importContent(ContentInformation contentInformation) {
        // Each case picks one import path. Types that have a library importer store their wrapper
        // before the import starts, so that the callbacks can find it.
        switch (contentInformation.getContentType()) {
            case CALENDAR:
                mContentImporter.importData(contentInformation);
                break;
            case EMAIL_ACCOUNTS:
                mEmailImportContentInformation = new ImportContentInformation(contentInformation);
                // The timeout timer starts after the import call, and it is canceled when the
                // RESTORE done or failed callback arrives.
                mEmailAccountImporter.importContent(mContext, new OperationContent(contentInformation.getExtractionInfo().getPath()), contentInformation.getExtractionInfo().getIV(), false);
                setTimer(contentInformation);
                break;
            case HOME_SCREEN_LAYOUT:
                mHomeLayoutContentInfo = contentInformation;
                restoreHome();
                break;
            case CALL_LOG:
                mCallLogImportContentInformation = new ImportContentInformation(contentInformation);
                // No timeout timer is set for the call log; completion is signalled by its
                // listener alone.
                mCallLogImporter.importContent(mContext, new OperationContent(contentInformation.getExtractionInfo().getPath()), contentInformation.getExtractionInfo().getIV(), false);
                break;
            case ALARMS:
                mAlarmsImportContentInformation = new ImportContentInformation(contentInformation);
                mAlarmsImporter.importContent(mContext, new OperationContent(contentInformation.getExtractionInfo().getPath()), contentInformation.getExtractionInfo().getIV(), false);
                setTimer(contentInformation);
                break;
            case MUSIC:
            case PHOTOS:
            case VIDEO:
            case DOCUMENTS:
                // These types need no import step. The RESTORE branch of onOperationDone sets
                // their progress to 100 and reports them done at once.
                ImportContentInformation importInfo = new ImportContentInformation(contentInformation);
                onOperationDone(ContentOperation.Operation.RESTORE, importInfo);
                break;
            case CONTACTS:
            case CONVERSATIONS:
                // When content providers are not used, control falls through to the default branch
                // and these types take the backup, merge and restore chain.
                if (DeviceManager.shouldUseContentProvidersForRestore(mContext)) {
                    mContentImporter.importData(contentInformation);
                    break;
                }
                // Without content providers these go through backup, merge and restore.
            default:
                // Reuses the variable declared in the media case, since the whole switch shares
                // one block scope. The timer covers all three stages and is canceled only on the
                // RESTORE result or a failure.
                importInfo = new ImportContentInformation(contentInformation);
                mBackup.startBackup(importInfo);
                setTimer(contentInformation);
        }
    }

    /**
     * Restores the home screen layout, unless apps are in the transfer list.
     */
    private void restoreHome() {
        if (mAreAppsInTransferList) {
            return;
        }

        // Returns quietly if importContent has not yet supplied home layout content.
        if (mHomeLayoutContentInfo == null) {
            return;
        }

        mHomeImportContentInformation = new ImportContentInformation(mHomeLayoutContentInfo);
        // An empty path is passed to the importer when the layout has no attachment.
        String attachmentPath = "";

        if (mHomeLayoutContentInfo.hasAttachment()) {
            // The attachment path is read from the wrapper rather than from the stored
            // ContentInformation.
            attachmentPath = mHomeImportContentInformation.getAttachmentInfo().getPath();
        }

        // The shortcut icon provider name is passed to the importer along with the extracted
        // layout path and the attachment path.
        mHomeImporter.doImportHomeLayout(mContext, new OperationContent(mHomeLayoutContentInfo.getExtractionInfo().getPath()), "com.velnenor.xperiatransfermobile2.ShortcutIconProvider", attachmentPath);
        setTimer(mHomeLayoutContentInfo);
    }

    /**
     * Sets a count down timer that breaks the import process if its content hasn't been imported
     * in time.
     *
     * @param contentInformation content information to be monitored.
     */
    private void setTimer(final ContentInformation contentInformation) {
        // No timers exist for iOS transfers; cancelCountDownTimer makes the same check, so the two
        // stay consistent.
        if (XTPreferences.isIOSTransfer(mContext)) {
            return;
        }

        // For example, a timeout of 120000 ms is logged as "120 seconds" before the timer starts.
        final long timeoutInMillis = contentInformation.getTimeoutTimeInMillis();
        final String contentName = mContext.getString(contentInformation.getContentType().getString(false));
        TransferLog.d("Countdown timer for content " + contentName + " started for " + TimeUnit.MILLISECONDS.toSeconds(timeoutInMillis) + " seconds.");

        // CountDownTimer posts through a Handler bound to the current thread's Looper, so a thread
        // that has none gets one prepared here before the timer is built.
        if (Looper.myLooper() == null) {
            Looper.prepare();
        }

        // Ticks every second, but onTick does nothing; only onFinish acts.
        CountDownTimer countDownTimer = new CountDownTimer(timeoutInMillis, TimeUnit.SECONDS.toMillis(1)) {
                @Override
                public void onFinish() {
                    TransferLog.d("Countdown timer for content " + contentName + " has finished.");
                    // On expiry the provider import for this content is canceled and listeners get
                    // a failure. The timer then removes itself, so a late completion finds no
                    // timer to cancel.
                    mContentImporter.cancelImportDataForContent(contentInformation);
                    onImportFailed(contentInformation);
                    mTimersMap.remove(contentInformation.getContentType());
                }

                @Override
                public void onTick(long millisUntilFinished) {
                }
            };
        countDownTimer.start();
        // Stored by content type so that the done and failed callbacks can look it up and cancel
        // it.
        mTimersMap.put(contentInformation.getContentType(), countDownTimer);
    }

    /**
     * Stops timer for a specific content type.
     *
     * @param contentType The content type given to be deleted.
     */
    private void cancelCountDownTimer(Content contentType) {
        // Types without a timer, such as the call log, calendar or media, and timers that already
        // fired and were removed, fail the containsKey test and are skipped.
        if (!XTPreferences.isIOSTransfer(mContext) && mTimersMap.containsKey(contentType)) {
            mTimersMap.get(contentType).cancel();
            mTimersMap.remove(contentType);
            TransferLog.d("Countdown timer for content " + mContext.getString(contentType.getString(false)) + " has been canceled.");
        }
    }

    /**
     * Notifies all listeners through the given import listener method.
     *
     * @param importListenerMethod The method to be triggered.
     * @param contentInformation content information about content.
     */
    private void notifyListeners(ImportListenerMethod importListenerMethod, ContentInformation contentInformation) {
        // The content argument is used only for done and failed; cancel and progress events are
        // sent without it.
        for (ImportListener importListener : mListeners) {
            switch (importListenerMethod) {
                case IMPORT_CANCELED:
                    importListener.onImportCanceled();
                    break;
                case IMPORT_DONE:
                    importListener.onImportDone(contentInformation);
                    break;
                case IMPORT_FAILED:
                    importListener.onImportFailed(contentInformation);
                    break;
                case IMPORT_RESTORE_PROGRESS_CHANGED:
                    importListener.onImportRestoreProgress();
                    break;
            }
        }
    }

    /**
     * Calls notifyListeners() with parameter IMPORT_FAILED.
     *
     * @param contentInformation content information about content.
     */
    private void onImportFailed(ContentInformation contentInformation) {
        notifyListeners(ImportListenerMethod.IMPORT_FAILED, contentInformation);
    }

    /**
     * Provider imports end here, and so does any timer set for the same type on another path.
     */
    @Override
    public void onContentProviderImportDone(ContentInformation contentInformation) {
        cancelCountDownTimer(contentInformation.getContentType());
        notifyListeners(ImportListenerMethod.IMPORT_DONE, contentInformation);
    }

    @Override
    public void onContentProviderImportFailed(ContentInformation contentInformation) {
        cancelCountDownTimer(contentInformation.getContentType());
        // The remaining provider work for this content is canceled before listeners hear of the
        // failure.
        mContentImporter.cancelImportDataForContent(contentInformation);
        notifyListeners(ImportListenerMethod.IMPORT_FAILED, contentInformation);
    }

    @Override
    public void onContentProviderImportCancelled(ContentInformation contentInformation) {
        cancelCountDownTimer(contentInformation.getContentType());
        notifyListeners(ImportListenerMethod.IMPORT_CANCELED, contentInformation);
    }

    @Override
    public void onOperationCanceled(ContentOperation.Operation operation) {
        // The operation is ignored; every cancel reaches listeners the same way, with no content.
        notifyListeners(ImportListenerMethod.IMPORT_CANCELED, null);
    }

    @Override
    public void onOperationDone(ContentOperation.Operation operation, ImportContentInformation contentInformation) {
        // Drives the chain: BACKUP done starts mergeContent, MERGE done starts startRestore, and
        // RESTORE done finishes the item. For a type in the default branch, the chain runs backup,
        // merge, restore, then the timer is canceled, progress is set to 100 and listeners are
        // told.
        switch (operation) {
            case BACKUP:
                mMerge.mergeContent(contentInformation);
                break;
            case MERGE:
                mRestore.startRestore(contentInformation);
                break;
            case RESTORE:
                ContentInformation mainContentInfo = contentInformation.getMainContentInformation();
                cancelCountDownTimer(mainContentInfo.getContentType());
                // 100.0F marks the content as fully restored before the remaining time is
                // recalculated.
                mainContentInfo.updateRestoreProgress(100.0F);
                RestoreProgressManager.getInstance().updateRemainingRestoreTime();
                notifyListeners(ImportListenerMethod.IMPORT_DONE, mainContentInfo);

                // Extra content carried in the same wrapper is reported as a separate done event
                // after the main one.
                if (contentInformation.getAdditionalContentInformation() != null) {
                    notifyListeners(ImportListenerMethod.IMPORT_DONE, contentInformation.getAdditionalContentInformation());
                }
                break;
        }
    }

    @Override
    public void onOperationFailed(ContentOperation.Operation operation, ImportContentInformation contentInformation) {
        switch (operation) {
            case BACKUP:
            case MERGE:
            case RESTORE:
                // The wrapper may be null, in which case no timer is canceled and listeners
                // receive onImportFailed with null content.
                ContentInformation mainContentInformation = contentInformation == null ? null : contentInformation.getMainContentInformation();
                if (mainContentInformation != null) {
                    cancelCountDownTimer(mainContentInformation.getContentType());
                }
                onImportFailed(mainContentInformation);
                break;
        }
    }

    @Override
    public void onRestoreProgressChanged(ContentInformation contentInformation) {
        // Progress from the backup, merge and restore stages is passed straight to the listeners.
        notifyListeners(ImportListenerMethod.IMPORT_RESTORE_PROGRESS_CHANGED, contentInformation);
    }
}
