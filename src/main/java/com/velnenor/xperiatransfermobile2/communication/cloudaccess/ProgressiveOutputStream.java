package com.velnenor.xperiatransfermobile2.communication.cloudaccess;

import com.velnenor.xperiatransfermobile2.content.ContentInformation;
import com.velnenor.xperiatransfermobile2.util.FileProgressListener;

import org.apache.commons.io.output.ProxyOutputStream;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Output stream that further encapsulates the passed output stream and updates the listener on
 * progression of the file transfer.
 *
 */
public class ProgressiveOutputStream extends ProxyOutputStream {

    private ContentInformation mContentInfo;
    private FileProgressListener mListener;
    private double mCompressRatio;
    private double mFilePartitionOfEntity;

    /**
     * Creates an output stream that wraps the passed stream and keeps track of the number of bytes
     * that are written and also updating the progress of the transfer via the passed listener.
     *
     * @param proxy stream to wrap
     * @param contentInfo information of the file being transferred
     * @param partition the portion of the entity that this file takes
     * @param listener the listener that needs to be informed about the progress
     * @param compressRatio estimated compression ratio
     */
    public ProgressiveOutputStream(OutputStream proxy, ContentInformation contentInfo,
        double partition, FileProgressListener listener, double compressRatio) {
        super(proxy);
        mContentInfo = contentInfo;
        mFilePartitionOfEntity = partition;
        mListener = listener;
        mCompressRatio = compressRatio;
    }

    /**
     * Writes a chunk of data to the stream, informing the listener of the progress first.
     *
     * @param b data to be sent
     * @param off offset in the passed byte array to start reading from
     * @param len number of bytes to send
     * @throws IOException thrown on connection errors and such
     */
    @Override
    public void write(byte[] b, int off, int len) throws IOException {
        // Progress is counted before the bytes are written, so a write that then throws has
        // already been reported. The count is scaled by this file's share of the entity, e.g. a
        // partition of 0.25 and a 4096-byte chunk adds 1024.
        mContentInfo.updateTotalBytesProcessed((long)(mFilePartitionOfEntity * len), mCompressRatio);
        // The listener is optional, and no update is sent until some progress has been recorded.
        if (mListener != null && mContentInfo.getTotalBytesProcessed() > 0) {
            mListener.onFileProgressUpdate(mContentInfo);
        }
        out.write(b, off, len);
    }
}
