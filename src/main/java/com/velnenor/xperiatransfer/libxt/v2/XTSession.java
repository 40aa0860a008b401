/*
 * Wraps a Session object behind static helpers that cast it and pass back the Session's int
 * results, where 0 means success. setInput and setOutput each pass the wrapped engine handle and
 * the type's integer code, recording the source or sink only on success; run needs the session,
 * source and sink, then drops the session so every later call returns false or only logs.
 */
package com.velnenor.xperiatransfer.libxt.v2;

import android.util.Log;

/**
 * The session allows one input, one output and one run; afterwards the object cannot be used
 * again. The work is done by {@link Session}.
 */
public class XTSession
{
	private static Object xtjniXTCreateSession()
	{
		return new Session();
	}

	private static void xtjniXTSessionDestroy(Object session)
	{
		((Session) session).input = null;
		((Session) session).output = null;
	}

	private static void xtjniXTSessionCancel(Object session)
	{
		((Session) session).cancel();
	}

	private static int xtjniXTSessionAddInput(Object session, Object input, int type)
	{
		return ((Session) session).setInput(input, type);
	}

	private static int xtjniXTSessionAddOutput(Object session, Object output, int type)
	{
		return ((Session) session).setOutput(output, type);
	}

	private static int xtjniXTSessionRun(Object session)
	{
		return ((Session) session).run();
	}

	/**
	 * Created with the object and set to null by run; a null session makes every public method
	 * stop early.
	 */
	private Object mSession = xtjniXTCreateSession();
	private ContentSource mContentSource = null;
	private ContentSink mContentSink = null;
	
	public XTSession()
	{
	}

	/**
	 * Synchronized accessors for the session field that cancel and run share.
	 */
	private synchronized Object getSessionSync()
	{
		return mSession;
	}
	
	private synchronized void setSessionSync(Object session)
	{
		mSession = session;
	}
	
	public void cancel()
	{
		Object session = getSessionSync();
		// After a run the session is null, so cancel only logs.
		if (session != null)
			xtjniXTSessionCancel(session);
		else Log.i("libxt", "XTSession cancel no active session, ignoring");
	}

	protected void finalize()
	{
		if (mSession != null)
		{
			mSession = null;
		}
		mContentSource = null;
		mContentSink = null;
	}

	public boolean run()
	{
		Object session = mSession;

		if (session == null)
		{
			Log.i("libxt", "XTSession run no active session, aborting");
			return false;
		}

		if (mContentSource == null)
		{
			Log.i("libxt", "XTSession run no content source, aborting");
			return false;
		}

		if (mContentSink == null)
		{
			Log.i("libxt", "XTSession run no content sink, aborting");
			return false;
		}

		int ret = xtjniXTSessionRun(session);
		// Cleared whether or not the run succeeded, so a failed run cannot be repeated on this
		// object.
		setSessionSync(null);	//only allow one run per session object
		if (ret != 0) return false;

		return true;
	}
	
	public boolean setInput(ContentSource input, ContentType type)
	{
		Object session = mSession;

		if (session == null)
		{
			Log.i("libxt", "XTSession setInput no active session, aborting");
			return false;
		}

		if (mContentSource != null)
		{
			Log.i("libxt", "XTSession setInput called on session that already has an input");
			return false;
		}
		
		int ret = xtjniXTSessionAddInput(session, input.internalMergeInput, ContentType.toInt(type));
		// On failure mContentSource stays null, so setInput may be called again.
		if (ret != 0) return false;
		mContentSource = input;
		return true;
	}

	public boolean setOutput(ContentSink output, ContentType type)
	{
		Object session = mSession;

		if (session == null)
		{
			Log.i("libxt", "XTSession setOutput no active session, aborting");
			return false;
		}

		if (mContentSink != null)
		{
			Log.i("libxt", "XTSession setOutput called on session that already has an output");
			return false;
		}
		
		int ret = xtjniXTSessionAddOutput(session, output.internalMergeOutput, ContentType.toInt(type));
		// On failure mContentSink stays null, so setOutput may be called again.
		if (ret != 0) return false;
		mContentSink = output;
		return true;
	}
}
