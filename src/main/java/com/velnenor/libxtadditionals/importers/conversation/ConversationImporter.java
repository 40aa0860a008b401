/*
 * Imports messages and their attachments from a backup. The parser given to restore is built by
 * the base importer: from the content file itself on Android, SD card or Windows Phone transfers,
 * or, on iPhone transfers, from messages.xml, which the XT2 session writes into the content
 * folder. restore turns that parser into parsed conversations, resolves the attachment file to a
 * readable path, then hands both to ConversationInserter. On non-iPhone transfers, the caller must
 * supply the attachment file and its compression flag through setAttachment and
 * setIsAttachmentCompressed before the task runs.
 */
package com.velnenor.libxtadditionals.importers.conversation;

import android.content.Context;

import com.velnenor.libxtadditionals.Encryption;
import com.velnenor.libxtadditionals.LibEncryptionHelper;
import com.velnenor.libxtadditionals.LibLog;
import com.velnenor.libxtadditionals.TransferUtils;
import com.velnenor.libxtadditionals.importers.ContentProviderBaseImporter;
import com.velnenor.libxtadditionals.importers.conversation.data.ParsedConversations;
import com.velnenor.xperiatransfer.libxt.v2.ContentSink;
import com.velnenor.xperiatransfer.libxt.v2.ContentType;
import com.velnenor.xperiatransfer.libxt.v2.XT2;

import java.io.File;
import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * The import module for parsing the messages and attachments from the backup and inserting
 * them.
 */
public class ConversationImporter extends ContentProviderBaseImporter {

    private static final String ATTACHMENTS_FILE_NAME = "attachments.xml";

    private static final String CONVERSATIONS_FILE_NAME = "messages.xml";

    private File mAttachment;

    private boolean mIsAttachmentCompressed;

    public ConversationImporter(Integer contentId, Context context,
            Encryption encryption, byte[] iv, String currentContentFilePath, boolean compressed) {
        super(contentId, context, encryption, iv, currentContentFilePath, compressed);
    }

    /**
     * Gets file path of the attachment.
     *
     * @return file path of the attachment.
     */
    private String getAttachmentsFilePath() {
        // Used only on the iPhone path, where mCurrentContentFilePath names a folder; for example,
        // a folder /x gives /x/attachments.xml.
        return mCurrentContentFilePath + File.separator + ATTACHMENTS_FILE_NAME;
    }

    @Override
    protected ContentSink createIosXmlOutput() {
        // The session writes messages to getFilePath and attachments to getAttachmentsFilePath,
        // and both files are read back afterwards.
        return XT2.CreateLegacyXMLOutput(getFilePath(), getAttachmentsFilePath());
    }

    /**
     * Gets the attachment location.
     *
     * @return the location of the file.
     */
    public File getAttachment() {
        return mAttachment;
    }

    @Override
    protected ContentType getContentType() {
        return ContentType.Messages;
    }

    @Override
    protected String getFilePath() {
        return mCurrentContentFilePath + File.separator + CONVERSATIONS_FILE_NAME;
    }

    @Override
    protected XmlPullParser prepareIosParser() {
        XmlPullParser parser = super.prepareIosParser();
        // The compressed flag is not read on iPhone transfers, since restore takes this file's
        // path as it is.
        mAttachment = new File(getAttachmentsFilePath());
        mIsAttachmentCompressed = true;
        return parser;
    }

    @Override
    public boolean restore(XmlPullParser parser) throws XmlPullParserException, IOException {
        ParsedConversations parsedConversations = new ConversationParser(
            mContext.getContentResolver()).parseData(parser);
        // Checked after parsing, so a task cancelled during parsing inserts nothing.
        if (isCancelled()) {
            LibLog.d("Conversation restore has been cancelled");
            return false;
        }

        String attachment;
        if (TransferUtils.isIPhoneTransfer()) {
            attachment = mAttachment.getAbsolutePath();
        } else {
            // Attachments are decrypted with the same key and IV as the messages file.
            attachment = LibEncryptionHelper.decryptArchiveFile(mContext, mAttachment,
                    mEncryption.getEncryptionKey(), mIV, mIsAttachmentCompressed);
        }
        // Insertion runs synchronously on this background thread, and only after it returns is
        // progress set to 100.
        new ConversationInserter(mContext, getContentId(), getImportListener(),
                this).insertConversations(parsedConversations, attachment);
        getImportListener().updateProgress(getContentId(), 100);
        return true;
    }

    public void setAttachment(File attachment) {
        mAttachment = attachment;
    }

    public void setIsAttachmentCompressed(boolean compressed) {
        mIsAttachmentCompressed = compressed;
    }
}
