/*
 * Holds a 20-byte TCP header in a big-endian ByteBuffer and reads and writes each field at its
 * fixed byte offset. A header is either built empty by the constructor or copied from incoming
 * bytes by fromBuffer, and its raw bytes are exposed through getData. The 16-bit word at offset 12
 * is shared: its top four bits hold the data offset, the next four the reserved bits and the low
 * eight the flags. The flag and offset setters each rewrite only their own bits of that word.
 */
package com.velnenor.xperiatransfermobile2.ios.iossync.mux;

import java.nio.Buffer;
import java.nio.ByteBuffer;

/**
 * This class represents a TCP header.
 */
public class TCPHeader {
    /**
     * Size of a header without options; the data offset of 5 set by the constructor counts 32-bit
     * words, and 5 × 4 = 20.
     */
    public static final int TCP_HEADER_SIZE = 20;
    public static final short TCP_FLAG_FIN = 0x0001;
    public static final short TCP_FLAG_SYN = 0x0002;
    public static final short TCP_FLAG_RST = 0x0004;
    public static final short TCP_FLAG_PSH = 0x0008;
    public static final short TCP_FLAG_ACK = 0x0010;
    public static final short TCP_FLAG_URG = 0x0020;
    public static final short TCP_FLAG_ECE = 0x0040;
    public static final short TCP_FLAG_CWR = (short)0x0080;
    public static final short TCP_RESERVED_BITS = (short)0x0F00;
    public static final short TCP_DATA_OFFSET = (short)0xF000;

    /**
     * Every accessor uses absolute indexes, so this buffer's position never affects the field
     * values.
     */
    private ByteBuffer mData;

    /**
     * Constructs a TCP header.
     */
    public TCPHeader() {
        mData = ByteBuffer.allocate(TCP_HEADER_SIZE);
        // Writes 0x5000 into the word at offset 12, so even an empty header carries a valid data
        // offset.
        setDataOffset((byte)5);
    }

    /**
     * Create a TCPHeader from the supplied ByteBuffer, incrementing its position by the TCPHeader size.
     * @param buffer The incoming data
     * @return The constructed TCPHeader
     */
    public static TCPHeader fromBuffer(ByteBuffer buffer) {
        TCPHeader header = new TCPHeader();
        int position = buffer.position();
        // Copies 20 bytes of the backing array from the position, overwriting the constructor's
        // 0x5000. The buffer needs an accessible array with at least 20 bytes after the position;
        // otherwise put throws and the source position is left unchanged.
        header.mData.put(buffer.array(), position, TCP_HEADER_SIZE);
        ((Buffer) buffer).position(position + TCP_HEADER_SIZE);
        return header;
    }

    private boolean isFlagMask(short flagMask) {
        // True only when every bit of the mask is set, not just any one of them.
        return (getFlags() & flagMask) == flagMask;
    }
    private void maskFlags(boolean set, short flags) {
        // Clears the given bits, then sets them again only when set is true. For example, flags
        // 0x5010 with SYN set gives 0x5012, and clearing ACK then gives 0x5002.
        setFlags((short)(((set ? flags : (short)0x0) |
               (~flags & getFlags())) & 0x0000FFFF));
    }

    public int getAckSeq() {
        return mData.getInt(8);
    }

    public short getChecksum() {
        return mData.getShort(16);
    }

    /**
     * Returns the backing buffer itself, so writes to it change this header; after fromBuffer its
     * position is 20.
     */
    public ByteBuffer getData() {
        return mData;
    }

    public byte getDataOffset() {
        // The short is sign-extended when the offset is 8 or more, so the final & 0xF strips the
        // extra bits; 0x5000 yields 5.
        return (byte)((getFlags() & (~0xFFF))>>12 & 0xF);
    }

    public short getDest() {
        return mData.getShort(2);
    }

    public boolean getFlagACK() {
        return isFlagMask(TCP_FLAG_ACK);
    }

    public boolean getFlagCWR() {
        return isFlagMask(TCP_FLAG_CWR);
    }

    public boolean getFlagECE() {
        return isFlagMask(TCP_FLAG_ECE);
    }

    public boolean getFlagFIN() {
        return isFlagMask(TCP_FLAG_FIN);
    }

    public boolean getFlagPSH() {
        return isFlagMask(TCP_FLAG_PSH);
    }

    public boolean getFlagRST() {
        return isFlagMask(TCP_FLAG_RST);
    }

    public boolean getFlagSYN() {
        return isFlagMask(TCP_FLAG_SYN);
    }

    public boolean getFlagURG() {
        return isFlagMask(TCP_FLAG_URG);
    }

    public short getFlags() {
        return mData.getShort(12);
    }

    public byte getReservedBits() {
        // Reads bits 8 to 11 of the word at offset 12.
        return (byte)((getFlags() & TCP_RESERVED_BITS)>>8 & 0xF);
    }

    public int getSeq() {
        return mData.getInt(4);
    }

    public short getSource() {
        return mData.getShort(0);
    }

    public short getUrgentPointer() {
        return mData.getShort(18);
    }

    public short getWindow() {
        return mData.getShort(14);
    }

    public void setAckSeq(int val) {
        mData.putInt(8, val);
    }

    public void setChecksum(short val) {
        mData.putShort(16, val);
    }

    public void setDataOffset(byte val) {
        // Keeps the low 12 bits of the word and places val in the top four; only val's low four
        // bits survive the cast to short.
        setFlags((short)((getFlags() & 0x0FFF) | (val << 12)));
    }

    public void setDest(short val) {
        mData.putShort(2, val);
    }

    public void setFlagACK(boolean flag) {
        maskFlags(flag, TCP_FLAG_ACK);
    }

    public void setFlagCWR(boolean flag) {
        maskFlags(flag, TCP_FLAG_CWR);
    }

    public void setFlagECE(boolean flag) {
        maskFlags(flag, TCP_FLAG_ECE);
    }

    public void setFlagFIN(boolean flag) {
        maskFlags(flag, TCP_FLAG_FIN);
    }

    public void setFlagPSH(boolean flag) {
        maskFlags(flag, TCP_FLAG_PSH);
    }

    public void setFlagRST(boolean flag) {
        maskFlags(flag, TCP_FLAG_RST);
    }

    public void setFlagSYN(boolean flag) {
        maskFlags(flag, TCP_FLAG_SYN);
    }

    public void setFlagURG(boolean flag) {
        maskFlags(flag, TCP_FLAG_URG);
    }

    public void setFlags(short val) {
        mData.putShort(12, val);
    }

    public void setSeq(int val) {
        mData.putInt(4, val);
    }

    public void setSource(short val) {
        mData.putShort(0, val);
    }

    public void setUrgentPointer(short val) {
        mData.putShort(18, val);
    }

    public void setWindow(short val) {
        mData.putShort(14, val);
    }

    @Override
    public String toString() {
        // Fields print as signed values, so a port above 32767 shows as negative.
        String ret = "TCPHeader> ";
        ret += "source: " + getSource();
        ret += " dest: " + getDest();
        ret += " seq: " + getSeq();
        ret += " ackseq: " + getAckSeq();
        ret += " window: " + getWindow();
        ret += " chksum: " + getChecksum();
        ret += " urgptr: " + getUrgentPointer();
        ret += " flags + " + getFlags() + "> ";
        ret += "cwr: " + getFlagCWR();
        ret += " ack: " + getFlagACK();
        ret += " syn: " + getFlagSYN();
        ret += " fin: " + getFlagFIN();
        ret += " ece: " + getFlagECE();
        ret += " rst: " + getFlagRST();
        ret += " psh: " + getFlagPSH();
        ret += " urg: " + getFlagURG();
        ret += " offset: " + getDataOffset();
        ret += " reserved: " + getReservedBits();
        return ret;
    }
}
