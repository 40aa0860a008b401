/*
 * Records a finished iCloud transfer by increasing the counter stored under
 * "nbr_of_transfers_icloud".
 */
package com.velnenor.xperiatransfermobile2.ui.receiver.ios;

import com.velnenor.xperiatransfermobile2.util.XTPreferences;

public class ICloudTransferCompletedActivity extends TransferCompletedActivity {

    @Override
    protected void increaseNbrOfTransfers() {
        XTPreferences.increaseNbrOfTransfers(this, "nbr_of_transfers_icloud");
    }
}
