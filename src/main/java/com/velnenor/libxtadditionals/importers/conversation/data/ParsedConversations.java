package com.velnenor.libxtadditionals.importers.conversation.data;

import com.velnenor.libxtadditionals.importers.conversation.ConversationThread;

import java.util.List;

/**
 * Combination of all parsed data from an conversations.xml file to be handed over to the library
 * exporter.
 *
 * @hide
 */
public class ParsedConversations {

    private final List<ConversationThread> mConversations;

    private final Integer mTotalNumberOfSmsAndMmsOperations;

    public ParsedConversations(List<ConversationThread> conversations,
            Integer totalNumberOfSmsAndMmsOperations) {
        // Stores the list reference as given, so later changes to that list show through
        // getConversations. A null total is kept as null.
        mConversations = conversations;
        mTotalNumberOfSmsAndMmsOperations = totalNumberOfSmsAndMmsOperations;
    }

    public List<ConversationThread> getConversations() {
        return mConversations;
    }

    public Integer getTotalNumberOfSmsAndMmsOperations() {
        return mTotalNumberOfSmsAndMmsOperations;
    }
}
