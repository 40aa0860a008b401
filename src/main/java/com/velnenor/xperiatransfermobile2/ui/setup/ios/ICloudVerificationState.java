/*
 * Lists the states that an iCloud verification-code attempt can be in.
 */
package com.velnenor.xperiatransfermobile2.ui.setup.ios;

public enum ICloudVerificationState {
    INITIAL,
    SUCCESS,
    WRONG_CODE,
    TRYING_NEW_CODE
}
