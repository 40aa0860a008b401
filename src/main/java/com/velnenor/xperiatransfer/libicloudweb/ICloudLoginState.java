/*
 * States of the staged login; runStep does work only from Idle or InProgress.
 */
package com.velnenor.xperiatransfer.libicloudweb;

public enum ICloudLoginState {
	Idle,
	InProgress,
	RequireInput,
	Canceled,
	Finished,
	Error,
	Redirect
}
