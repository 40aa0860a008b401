/*
 * Abort error code shared across a login's stage runs; null means no abort.
 */
package com.velnenor.xperiatransfer.libicloudweb;

public class ICloudSessionInfo {
	public String abortError = null;
}
