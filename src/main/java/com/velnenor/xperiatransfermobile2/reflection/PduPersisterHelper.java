/*
 * Stores an MMS PDU through the framework's PduPersister, reached by reflection. persist looks up
 * the PduPersister class by name, obtains an instance from getPduPersister for the given context,
 * then calls that instance's persist with the unwrapped PDU and returns the resulting Uri.
 */
package com.velnenor.xperiatransfermobile2.reflection;

import android.content.Context;
import android.net.Uri;

import com.google.android.mms.MmsException;
import com.google.android.mms.MmsExceptionProxy;
import com.google.android.mms.pdu.GenericPdu;
import com.google.android.mms.pdu.GenericPduProxy;
import com.velnenor.libxtadditionals.reflection.ReflectionHelper;
import com.velnenor.xperiatransfermobile2.util.TransferLog;

import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.HashMap;

public class PduPersisterHelper extends ReflectionHelper {

    private static final String PERSIST = "persist";

    private static final String GET_PDU_PERSISTER = "getPduPersister";

    private PduPersisterHelper() {
        //Should never be instantiated.
    }

    /**
     * Stores a PDU through the PduPersister of the context, PduPersister.persist being an
     * instance method that takes the framework's PDU.
     *
     * @throws MmsExceptionProxy if the framework cannot store the PDU
     */
    public static Uri persist(Context context, GenericPduProxy pdu, Uri uri,
            boolean createThumbnail, boolean groupMmsEnabled,
            HashMap<Uri, InputStream> preOpenedFiles) {
        Uri result = null;
        try {
            Class pduPersisterClass = Class.forName("com.google.android.mms.pdu.PduPersister");
            // getPduPersister is invoked with the class as target, the form used for a static
            // factory; its result becomes the receiver for persist below.
            Object persister = invokeMethod(getMethod(pduPersisterClass, GET_PDU_PERSISTER,
                    new Class[] {Context.class}), pduPersisterClass, context);
            Method method = getMethod(pduPersisterClass, PERSIST, new Class[] {
                    GenericPdu.class,
                    Uri.class,
                    boolean.class,
                    boolean.class,
                    HashMap.class
            });
            result = (Uri)invokeMethod(method, persister, pdu.getPdu(), uri, createThumbnail,
                    groupMmsEnabled, preOpenedFiles);
        } catch (ClassNotFoundException e) {
            // A missing class is turned into an unchecked IllegalArgumentException, so callers
            // deal with one exception type.
            throw new IllegalArgumentException(e.getMessage(), e);
        } catch (IllegalArgumentException e) {
            // Reflective failures arrive as IllegalArgumentException; when the cause is the
            // framework's MmsException it is rethrown wrapped in MmsExceptionProxy, without
            // logging, so callers can handle a storage failure apart from an access failure.
            if (e.getCause() instanceof MmsException) {
                throw new MmsExceptionProxy((MmsException) e.getCause());
            }
            TransferLog.e("Error accessing method: " + PERSIST, e);
            throw e;
        }
        return result;
    }
}
