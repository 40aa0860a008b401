/*
 * Host-supplied hooks that the login handler uses for logging and for opening bundled JSON config
 * streams by identifier.
 */
package com.velnenor.xperiatransfer.libicloudweb;

import java.io.InputStream;

public abstract interface ICloudLoginCallbacks {
   public abstract void logString(String str);
   public abstract void logException(String information, Exception e);
   public abstract InputStream openJSONResourceStream(String fileID);
}
