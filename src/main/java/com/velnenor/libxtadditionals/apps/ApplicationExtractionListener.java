/*
 * Reports application backup progress as an index out of a total, and each package that is backed
 * up.
 */
package com.velnenor.libxtadditionals.apps;

import com.velnenor.libxtadditionals.LibOperationListener;

public interface ApplicationExtractionListener extends LibOperationListener {

    void onBackupProgressChanged(final int index, final int totalApps);

    void onBackupPackage(final String packageName);

}
