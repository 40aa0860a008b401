package com.velnenor.xperiatransfer.libxt.v2;

import android.util.Log;

import com.velnenor.xperiatransfer.libxt.IPhoneBackup;

import java.io.IOException;

/**
 * The work of an {@link XTSession}: it reads the content of one type from its input and writes
 * it to its output. The input is an iOS backup ({@link IPhoneBackup}) and the output legacy XML
 * ({@link LegacyXmlOutput}); input and output must name the same content type.
 */
final class Session {
    private static final int OK = 0;
    private static final int FAILED = 1;

    Object input;
    Object output;
    private int mInputType;
    private int mOutputType;
    private volatile boolean mCancelled;

    /**
     * Any other kind of input is refused and the previous input stays in place.
     */
    int setInput(Object input, int type) {
        if (!(input instanceof IPhoneBackup)) {
            return FAILED;
        }
        this.input = input;
        mInputType = type;
        return OK;
    }

    int setOutput(Object output, int type) {
        if (!(output instanceof LegacyXmlOutput)) {
            return FAILED;
        }
        this.output = output;
        mOutputType = type;
        return OK;
    }

    void cancel() {
        mCancelled = true;
        if (input != null) {
            ((IPhoneBackup) input).cancel();
        }
    }

    int run() {
        // Both ends must be set and name the same content type. The types are compared here, not
        // in the setters, so input and output can be set in either order.
        if (input == null || output == null || mInputType != mOutputType) {
            return FAILED;
        }
        String type = ContentType.fromInt(mInputType).name();
        try {
            ((LegacyXmlOutput) output).write(((IPhoneBackup) input).getRows(type));
        } catch (IOException e) {
            Log.e("libxt", "Cannot write " + type, e);
            return FAILED;
        }
        // A cancel that lands during the write still gives FAILED, even though write returned
        // normally.
        return mCancelled ? FAILED : OK;
    }
}
