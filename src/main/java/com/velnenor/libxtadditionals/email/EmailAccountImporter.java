package com.velnenor.libxtadditionals.email;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ProviderInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;

import com.velnenor.libxtadditionals.Constants;
import com.velnenor.libxtadditionals.DataRow;
import com.velnenor.libxtadditionals.DatabaseContentImporter;
import com.velnenor.libxtadditionals.Encryption;
import com.velnenor.libxtadditionals.LibLog;
import com.velnenor.libxtadditionals.LibOperationListener;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.w3c.dom.Document;

/**
 * Imports the e-mail accounts of email_accounts.xml. Each account that this device does not have
 * yet is created by the Email app through its silent create-account broadcast, which carries the
 * server settings and the password and is sent to the Email app's package only. Then the
 * account's own settings, quick responses and sync schedules are written to the Email provider
 * under the new account's id.
 */
public class EmailAccountImporter extends DatabaseContentImporter {

    /** How long the Email app gets to create one account. */
    private static final long ACCOUNT_CREATION_TIMEOUT_MS = 60 * 1000;

    /** Action of the result the Email app sends back through the PendingIntent. */
    private static final String ACTION_ACCOUNT_CREATED =
            "com.velnenor.libxtadditionals.email.action.ACCOUNT_CREATED";

    /** Account columns written to the created account. */
    private static final List<String> ACCOUNT_SETTINGS = Arrays.asList(Constants.SENDER_NAME,
            Constants.SIGNATURE, Constants.RINGTONE_URI, Constants.SYNC_LOOKBACK,
            Constants.SYNC_INTERVAL, Constants.CALENDAR_SYNC_LOOKBACK);

    /** Sync settings of an account without an auto-sync row. */
    private static final int DEFAULT_AUTO_SYNC_FLAGS = Constants.FLAG_AUTO_SYNC_EMAIL
            | Constants.FLAG_AUTO_SYNC_CALENDAR | Constants.FLAG_AUTO_SYNC_CONTACTS;

    /** Stays null until getDataTables runs; startImport treats null as a failed import. */
    private List<DataRow> mAccounts;
    private List<DataRow> mHostAuths;
    private List<DataRow> mQuickResponses;
    private List<DataRow> mSyncSchedules;
    private List<DataRow> mAutoSyncs;

    /**
     * Creates an importer for e-mail accounts
     * @param encryption Encryption parameters
     * @param listener Listener receiving feedback about the import operation
     */
    public EmailAccountImporter(final Encryption encryption,
                                final LibOperationListener listener) {
        super(encryption, listener);
    }

    @Override
    protected void getDataTables(final Document contentDocument) {
        mAccounts = getDataRows(contentDocument, EmailDataTable.ACCOUNT);
        mHostAuths = getDataRows(contentDocument, EmailDataTable.HOST_AUTH);
        mQuickResponses = getDataRows(contentDocument, EmailDataTable.QUICK_RESPONSE);
        mSyncSchedules = getDataRows(contentDocument, EmailDataTable.SYNC_SCHEDULE);
        mAutoSyncs = getDataRows(contentDocument, EmailDataTable.AUTO_SYNC);
    }

    @Override
    protected Uri getUriForTable(final String table) {
        return EmailUtil.getEmailProviderUriForTable(mContext, table);
    }

    @Override
    protected void startImport() {
        if (mAccounts == null) {
            LibLog.e("List of e-mail accounts is empty.");
            importFinished(false);
            return;
        }
        if (!EmailUtil.isEmailAppInstalledAndEnabled(mContext)) {
            LibLog.e("No Email app to create the e-mail accounts in.");
            importFinished(false);
            return;
        }

        // Read once, before any account is created here.
        final List<DataRow> existingAccounts = getExistingRows(EmailDataTable.ACCOUNT);
        boolean success = true;
        // Accounts whose address is already on the device are skipped but still count toward
        // progress.
        for (final DataRow account : mAccounts) {
            // Cancellation is checked only between accounts, so an account whose creation has
            // started is finished first.
            if (mIsCancelled) {
                LibLog.d("Import of e-mail accounts is cancelled");
                importCancelled();
                return;
            }
            final String address = account.get(Constants.EMAIL_ADDRESS);
            // Rows without an address and addresses already on the device are skipped and do not
            // count as failures; importAccount runs only for new addresses.
            if (address != null
                    && findRow(existingAccounts, Constants.EMAIL_ADDRESS, address) == null
                    && !importAccount(account, address)) {
                success = false;
            }
            // One step for each account row, whether skipped or not, so the steps add up to the
            // number of account rows.
            mImportListener.onOperationProgress(1);
        }
        LibLog.i("Import of e-mail accounts is completed.");
        importFinished(success);
    }

    /**
     * Has the Email app create the account, then writes its settings and rows.
     *
     * @return true if the account was created
     */
    private boolean importAccount(final DataRow account, final String address) {
        // Server rows are matched by their _ID from the source device, which the account holds in
        // its receive and send keys.
        final DataRow receive = findRow(mHostAuths, Constants._ID,
                account.get(Constants.HOST_AUTH_KEY_RECEIVE));
        final DataRow send = findRow(mHostAuths, Constants._ID,
                account.get(Constants.HOST_AUTH_KEY_SEND));
        // An account without an outgoing server row is still created, just without outgoing
        // options.
        if (receive == null) {
            LibLog.e("An e-mail account has no incoming server settings.");
            return false;
        }
        if (!createAccountSilently(getAccountOptions(account, receive, send))) {
            return false;
        }
        // The answer only says whether creation succeeded, so the id the Email app gave the new
        // account is looked up by address.
        final String accountId = getProviderValue(Constants.TABLE_ACCOUNT,
                Constants.EMAIL_ADDRESS, address, Constants._ID);
        if (accountId == null) {
            LibLog.e("The created e-mail account is not in the Email provider.");
            return false;
        }

        final Map<String, String> settings = new HashMap<>();
        // Only the columns in ACCOUNT_SETTINGS are copied. Ids and keys from the source device are
        // never written to the new account.
        for (final String column : getColumns(EmailDataTable.ACCOUNT)) {
            if (ACCOUNT_SETTINGS.contains(column) && account.get(column) != null) {
                settings.put(column, account.get(column));
            }
        }
        if (!settings.isEmpty()) {
            update(settings, EmailDataTable.ACCOUNT, Constants._ID, accountId);
        }
        // Child rows are linked by the account's old _ID and inserted under the new id.
        insertAccountRows(mQuickResponses, EmailDataTable.QUICK_RESPONSE,
                account.get(Constants._ID), accountId);
        insertAccountRows(mSyncSchedules, EmailDataTable.SYNC_SCHEDULE,
                account.get(Constants._ID), accountId);
        return true;
    }

    /**
     * Inserts the rows of the old account into the table under the new account's id.
     */
    private void insertAccountRows(final List<DataRow> rows, final EmailDataTable table,
                                   final String oldAccountId, final String newAccountId) {
        for (final DataRow row : rows) {
            // With a null old id no row matches, and nothing is inserted.
            if (oldAccountId != null && oldAccountId.equals(row.get(Constants.ACCOUNT_KEY))) {
                // A new row is built rather than changing the row in the list.
                final DataRow accountRow = new DataRow();
                accountRow.putAll(row);
                accountRow.put(Constants.ACCOUNT_KEY, newAccountId);
                insert(accountRow, table);
            }
        }
    }

    /**
     * Builds the options of the create-account request from the account, its incoming and its
     * outgoing server rows and its auto-sync row.
     */
    private Bundle getAccountOptions(final DataRow account, final DataRow receive,
                                     final DataRow send) {
        final Bundle options = new Bundle();
        final String protocol = receive.get(Constants.PROTOCOL);
        // The EAS protocol selects the enterprise version; every other protocol gets the plain
        // version.
        options.putString(EmailIntents.OPTIONS_VERSION,
                Constants.ACCOUNT_PROTOCOL_EAS.equals(protocol)
                        ? EmailIntents.EMAIL_ENTERPRISE_VERSION : EmailIntents.EMAIL_VERSION);
        options.putString(EmailIntents.OPTIONS_SERVICE_TYPE, protocol);
        options.putString(EmailIntents.OPTIONS_DISPLAY_NAME, account.get(Constants.DISPLAY_NAME));
        options.putString(EmailIntents.OPTIONS_EMAIL, account.get(Constants.EMAIL_ADDRESS));
        options.putString(EmailIntents.OPTIONS_USERNAME, account.get(Constants.SENDER_NAME));
        putServer(options, receive, EmailIntents.OPTIONS_IN_LOGIN, EmailIntents.OPTIONS_IN_SERVER,
                EmailIntents.OPTIONS_IN_PORT, EmailIntents.OPTIONS_IN_SECURITY);
        if (send != null) {
            putServer(options, send, EmailIntents.OPTIONS_OUT_LOGIN,
                    EmailIntents.OPTIONS_OUT_SERVER, EmailIntents.OPTIONS_OUT_PORT,
                    EmailIntents.OPTIONS_OUT_SECURITY);
        }
        // Password, domain, certificate alias and trust-all are taken from the incoming server row
        // only.
        options.putString(EmailIntents.OPTIONS_PASSWORD, receive.get(Constants.PASSWORD));
        options.putString(EmailIntents.OPTIONS_DOMAIN, receive.get(Constants.DOMAIN));
        options.putString(EmailIntents.OPTIONS_CERTIFICATE_ALIAS, receive.get(Constants.CERT_ALIAS));
        options.putBoolean(EmailIntents.OPTIONS_TRUST_ALL_CERTIFICATES,
                (parseInt(receive.get(Constants.FLAGS)) & Constants.FLAG_TRUST_ALL) != 0);

        final DataRow autoSync = findRow(mAutoSyncs, Constants.ACCOUNT_KEY,
                account.get(Constants._ID));
        // An account without an auto-sync row, as from an Email app without that table, gets
        // email, calendar and contacts sync all turned on.
        final int syncFlags = autoSync != null
                ? parseInt(autoSync.get(Constants.FLAGS)) : DEFAULT_AUTO_SYNC_FLAGS;
        options.putBoolean(EmailIntents.OPTIONS_EMAIL_SYNC_ENABLED,
                (syncFlags & Constants.FLAG_AUTO_SYNC_EMAIL) != 0);
        options.putBoolean(EmailIntents.OPTIONS_CALENDAR_SYNC_ENABLED,
                (syncFlags & Constants.FLAG_AUTO_SYNC_CALENDAR) != 0);
        options.putBoolean(EmailIntents.OPTIONS_CONTACTS_SYNC_ENABLED,
                (syncFlags & Constants.FLAG_AUTO_SYNC_CONTACTS) != 0);
        return options;
    }

    /**
     * Puts the login, server, port and security flags (SSL, trust all) of a server row.
     */
    private static void putServer(final Bundle options, final DataRow server, final String login,
                                  final String address, final String port, final String security) {
        options.putString(login, server.get(Constants.LOGIN));
        options.putString(address, server.get(Constants.ADDRESS));
        // A missing or non-numeric port is sent as 0.
        options.putInt(port, parseInt(server.get(Constants.PORT)));
        // Only the SSL and trust-all bits pass; every other flag bit is cleared.
        options.putInt(security, parseInt(server.get(Constants.FLAGS))
                & (Constants.FLAG_USE_SSL | Constants.FLAG_TRUST_ALL));
    }

    /**
     * Null, blank or non-numeric text gives 0; surrounding spaces are trimmed, so " 993 " gives
     * 993.
     */
    private static int parseInt(final String value) {
        try {
            return value != null ? Integer.parseInt(value.trim()) : 0;
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * Sends the create-account request to the Email app and waits for its answer, which comes
     * back through a PendingIntent the app fills in. Runs on the import thread.
     *
     * @return true if the Email app reports the account as created
     */
    private boolean createAccountSilently(final Bundle options) {
        // Resolved from the provider authority, so the request goes to the app that owns the Email
        // provider.
        final String emailPackage = getEmailPackage();
        if (emailPackage == null) {
            // The request holds a password, so it is never sent to whichever app might listen.
            LibLog.e("The Email app's package is not known.");
            return false;
        }
        final CountDownLatch answered = new CountDownLatch(1);
        // An array so the receiver can set it. It is set before countDown and read after await,
        // and the latch makes the write visible to this thread.
        final boolean[] created = new boolean[1];
        final BroadcastReceiver resultReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                created[0] = intent.getBooleanExtra(EmailIntents.OPTIONS_SUCCESS, false);
                if (!created[0]) {
                    LibLog.e("The Email app did not create an account: "
                            + intent.getIntExtra(EmailIntents.OPTIONS_ERROR_CODE, -1) + " "
                            + intent.getStringExtra(EmailIntents.OPTIONS_ERROR_MESSAGE));
                }
                answered.countDown();
            }
        };
        final IntentFilter filter = new IntentFilter(ACTION_ACCOUNT_CREATED);
        // From Android 13 a receiver registered at runtime must state whether it is exported. The
        // PendingIntent broadcast is sent as this app, so a receiver that is not exported still
        // gets it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            mContext.registerReceiver(resultReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            mContext.registerReceiver(resultReceiver, filter);
        }

        // The Email app fills the result into the intent, so the PendingIntent must be mutable.
        int flags = PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT;
        // From Android 12 a PendingIntent must state its mutability.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            flags |= PendingIntent.FLAG_MUTABLE;
        }
        final Intent resultIntent = new Intent(ACTION_ACCOUNT_CREATED)
                .setPackage(mContext.getPackageName());
        options.putParcelable(EmailIntents.OPTIONS_INTENT,
                PendingIntent.getBroadcast(mContext, 0, resultIntent, flags));

        // The create-account action differs between Android P and later and Lollipop to Oreo.
        final Intent request = new Intent(Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                ? EmailIntents.CREATE_ACCOUNT_SILENT_P_AND_ONWARD
                : EmailIntents.CREATE_ACCOUNT_SILENT_LOLLIPOP_TO_OREO);
        request.setPackage(emailPackage);
        request.putExtras(options);
        try {
            mContext.sendBroadcast(request);
            // On timeout, created stays false and the account counts as failed. The receiver is
            // unregistered below, so a late answer is dropped.
            if (!answered.await(ACCOUNT_CREATION_TIMEOUT_MS, TimeUnit.MILLISECONDS)) {
                LibLog.e("The Email app did not answer the create-account request in time.");
            }
        } catch (InterruptedException e) {
            LibLog.e("Interrupted while an e-mail account was created", e);
            // Restores the interrupt flag so the import thread still sees the interrupt.
            Thread.currentThread().interrupt();
        } finally {
            // Unregistered on every path, including timeout and interrupt.
            mContext.unregisterReceiver(resultReceiver);
        }
        return created[0];
    }

    /**
     * @return the package of the Email provider in use, or null
     */
    private String getEmailPackage() {
        // The same authority as the table URIs, so this is the provider the rows are written to.
        final String authority = getUriForTable(Constants.TABLE_ACCOUNT).getAuthority();
        final ProviderInfo provider = mContext.getPackageManager()
                .resolveContentProvider(authority, 0);
        return provider != null ? provider.packageName : null;
    }
}
