package com.velnenor.libxtadditionals.importers.conversation;

public class Child implements Comparable<Child> {
    /**
     * Timestamp of the current message.
     */
    protected String mTimestamp;

    /**
     * Box type of the current message.
     */
    protected String mType;

    /**
     * Secondary box type of the current message.
     */
    protected String mType2;

    protected long mThreadId;

    /**
     * Compares the current child's timestamp with that of the other child.
     *
     * @param otherChild is the other child with message.
     *
     * @return the result of comparing the timestamps of the two children.
     */
    @Override
    public int compareTo(Child otherChild)
    {
        // Timestamps are compared as strings, so the order is lexicographic and is numeric only
        // when all values have the same length. A null timestamp throws NullPointerException.
        return this.mTimestamp.compareTo(otherChild.mTimestamp);
    }

}
