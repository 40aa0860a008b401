/*
 * Picks and probes email content providers and lists accounts of two Exchange account types, all
 * through static methods with no shared mutable state. Reachability is tested by
 * isContentUriValid, which runs a real query against a content URI and counts a non-null cursor as
 * success. getEmailProviderUriForTable and isEmailAppInstalledAndEnabled both try the
 * SONY_EMAIL_PROVIDER prefix before EMAIL_PROVIDER, while getExchangeAccounts asks AccountManager
 * for two account types and joins the results. Each provider prefix ends with "/" so that table
 * names such as "account" can be appended directly.
 */
package com.velnenor.libxtadditionals.email;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

/**
 * Contains utility methods used across the library.
 */
public class EmailUtil {
    private static final String EMAIL_PROVIDER = "content://com.android.email.provider/";

    private static final String SONY_EMAIL_PROVIDER = "content://com.velnenor.email.provider/";

    private static final String EMAIL_AUTHORITY = "com.android.email.provider";

    private static final String SONY_EMAIL_AUTHORITY = "com.velnenor.email.provider";

    private static final String TASKS_AUTHORITY = "com.velnenor.tasks.provider";

    // suppress default constructor
    private EmailUtil() {
    }

    /**
     * Return the preferred Uri for Xtm Email provider.
     *
     * @param context Service context used (for permission validation)
     * @param table  Table to be used with UriBuilder
     * @return The preferred Uri
     */
    public static Uri getEmailProviderUriForTable(Context context, String table) {
        String sonyEmailUri = SONY_EMAIL_PROVIDER + table;
        return isContentUriValid(context, sonyEmailUri) ? Uri.parse(sonyEmailUri)
                : Uri.parse(EMAIL_PROVIDER + table);
    }

    public static Account[] getExchangeAccounts(Context context) {
        AccountManager accountManager = AccountManager.get(context);

        // Accounts of type "com.android.exchange" come first in the merged array, followed by
        // those of type "com.velnenor.exchange".
        Account[] regularExchangeAccounts = accountManager
                .getAccountsByType("com.android.exchange");
        Account[] sonyExchangeAccounts = accountManager
                .getAccountsByType("com.velnenor.exchange");

        return mergeAccountArrays(regularExchangeAccounts, sonyExchangeAccounts);
    }

    //checks if a content uri is available and accessible from the calling app
    static boolean isContentUriValid(Context context, String uri) {
        Cursor cursor = null;
        try {
            // A SecurityException (no read permission) or IllegalArgumentException (unknown URI)
            // is caught below and reported as false. A null cursor, which ContentResolver returns
            // when no provider resolves, also gives false.
            cursor = context.getContentResolver().query(Uri.parse(uri), null, null,
                    null,
                    null);
            if (cursor != null) {
                return true;
            }
        } catch (SecurityException e) {
        } catch (IllegalArgumentException e) {
        } finally {
            // The finally block closes the cursor on every exit, including the early return true.
            if (cursor != null) {
                cursor.close();
            }
        }
        return false;
    }

    public static boolean isEmailAppInstalledAndEnabled(Context context) {
        // The || short-circuits, so the EMAIL_PROVIDER tables are queried only when a
        // SONY_EMAIL_PROVIDER table fails.
        return isEmailProviderAvailable(context,
                SONY_EMAIL_PROVIDER)
                || isEmailProviderAvailable(context,
                EMAIL_PROVIDER);
    }

    public static boolean isEmailProviderAvailable(Context context, String providerPrefix) {
        // All four tables must answer, and && stops at the first failure, so one check costs
        // between one and four queries.
        return isContentUriValid(context, providerPrefix + "account")
                && isContentUriValid(context, providerPrefix + "syncschedule")
                && isContentUriValid(context, providerPrefix + "hostauth")
                && isContentUriValid(context, providerPrefix + "quickresponse");
    }

    private static Account[] mergeAccountArrays(Account[] accounts, Account[] sonyExchangeAccounts) {
        // Both inputs keep their order: with 2 regular and 1 other account, indices 0 and 1 hold
        // the regular ones and index 2 holds the other.
        Account[] merged = new Account[accounts.length + sonyExchangeAccounts.length];
        System.arraycopy(accounts, 0, merged, 0, accounts.length);
        System.arraycopy(sonyExchangeAccounts, 0, merged, accounts.length,
                sonyExchangeAccounts.length);
        return merged;
    }

    /** Returns Email authority constant */
    public static String getEmailAuthority() {
        return EMAIL_AUTHORITY;
    }

    /** Returns Sony Email authority constant */
    public static String getSonyEmailAuthority() {
        return SONY_EMAIL_AUTHORITY;
    }

    /** Returns Tasks authority constant */
    public static String getTasksAuthority() {
        return TASKS_AUTHORITY;
    }
}
