/*
 * Wraps a progress object created by XT and forwards cancel, read and reset calls to it. The
 * native helpers cast it to XT.Progress, whose volatile fields XT's backup extraction checks for
 * cancellation and sets to 1.0 when it succeeds.
 */
package com.velnenor.xperiatransfer.libxt;

public class XTProgressHandler {

	private Object mNativeObject;
	private XT mXT;
	
	public XTProgressHandler(XT xt, Object nativeObject)
	{
		mXT = xt;
		mNativeObject = nativeObject;
	}
	
	public void cancelNow()
	{
		if (mNativeObject != null) {
			nativeCancelNow(mNativeObject);
		}
	}
	
	/**
	 * After close, every method does nothing and getProgress returns 0.0. A second close is
	 * harmless because both fields are nulled.
	 */
	public void close()
	{
		if (mXT != null) {
			if (mNativeObject != null) {
				mXT.destroyNativeObject(mNativeObject);
			}
		}
		
		mNativeObject = null;
		mXT = null;
	}

	@Override
	protected void finalize()
	{
		close();
	}
	
	public Object getNativeObject()
	{
		return mNativeObject;
	}
	
	public double getProgress()
	{
		if (mNativeObject != null) {
			return nativeGetProgress(mNativeObject);
		}
		
		return 0.0;
	}
	
	public void resetProgress()
	{
		if (mNativeObject != null) {
			nativeResetProgress(mNativeObject);
		}
	}
	

	private final void nativeCancelNow(Object nativeObject) {
		((XT.Progress) nativeObject).canceled = true;
	}

	private final double nativeGetProgress(Object nativeObject) {
		return ((XT.Progress) nativeObject).value;
	}

	private final void nativeResetProgress(Object nativeObject) {
		((XT.Progress) nativeObject).value = 0.0;
		((XT.Progress) nativeObject).canceled = false;
	}
}
