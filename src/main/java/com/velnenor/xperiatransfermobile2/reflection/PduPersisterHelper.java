package com.velnenor.xperiatransfermobile2.reflection;

import android.net.Uri;

import com.google.android.mms.pdu.GenericPduProxy;
import com.velnenor.libxtadditionals.reflection.ReflectionHelper;
import com.velnenor.xperiatransfermobile2.util.TransferLog;

import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.HashMap;

public class PduPersisterHelper extends ReflectionHelper {

    private static final String PERSIST = "persist";

    private PduPersisterHelper() {
        //Should never be instantiated.
    }

    /**
     * Calls PduPersister.persist reflectively with pduPersisterClass as the target, which works
     * only if persist is static; otherwise invocation fails with IllegalArgumentException.
     */
    public static Uri persist(GenericPduProxy pdu, Uri uri, boolean createThumbnail,
            boolean groupMmsEnabled, HashMap<Uri, InputStream> preOpenedFiles) {
        Uri result = null;
        try {
            // The class is looked up by name on every call, and a missing class is rethrown as
            // IllegalArgumentException, so callers catch just one exception type.
            Class pduPersisterClass = Class.forName("com.google.android.mms.pdu.PduPersister");
            Method method = getMethod(pduPersisterClass, PERSIST, new Class[] {
                    GenericPduProxy.class,
                    Uri.class,
                    boolean.class,
                    boolean.class,
                    HashMap.class
            });
            result = (Uri)invokeMethod(method, pduPersisterClass, pdu, uri, createThumbnail,
                    groupMmsEnabled, preOpenedFiles);
        } catch (ClassNotFoundException e) {
            throw new IllegalArgumentException(e.getMessage(), e);
        } catch (IllegalArgumentException e) {
            TransferLog.e("Error accessing method: " + PERSIST, e);
            throw e;
        }
        return result;
    }
}
