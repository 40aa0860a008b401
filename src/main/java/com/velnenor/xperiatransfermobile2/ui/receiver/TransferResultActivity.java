/*
 * Shows the summary screen when a transfer is done. onCreate reads the "isSender" extra to choose
 * between extraction content and transfer content from the ContentDatabase, then shows only the
 * selected and transferable items. The receiver also reports the result through IddManager and
 * clears that data afterwards. Going back is blocked, and file clean-up starts each time the
 * screen is created. The class is abstract, so only its subclasses are started.
 */
package com.velnenor.xperiatransfermobile2.ui.receiver;

import android.os.Bundle;

import com.velnenor.xperiatransfermobile2.R;
import com.velnenor.xperiatransfermobile2.TransferApplication;
import com.velnenor.xperiatransfermobile2.content.ContentDatabase;
import com.velnenor.xperiatransfermobile2.content.ContentInformation;
import com.velnenor.xperiatransfermobile2.content.sdcard.CleanUpManager;
import com.velnenor.xperiatransfermobile2.ui.custom.ContentCategoryItemList;
import com.velnenor.xperiatransfermobile2.ui.custom.TitleAndHelpIcon;
import com.velnenor.xperiatransfermobile2.ui.custom.TransitionActivity;
import com.velnenor.xperiatransfermobile2.util.idd.IddConstants;
import com.velnenor.xperiatransfermobile2.util.idd.IddManager;

import java.util.ArrayList;
import java.util.List;

public abstract class TransferResultActivity extends TransitionActivity {

    protected TitleAndHelpIcon mTitleView;

    private boolean mIsUpload = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_transfer_completed);

        mTitleView = (TitleAndHelpIcon) findViewById(R.id.title_and_icon);

        // If the extra is absent, the screen defaults to the receiver view.
        mIsUpload = getIntent().getBooleanExtra("isSender", false);

        mTitleView.setTitle(R.string.sender_receiver_transfer_done_title);

        ContentDatabase contentDatabase = ((TransferApplication) getApplication()).getContentDatabase();
        List<ContentInformation> contentList = contentDatabase.getContent(mIsUpload ? ContentDatabase.ObserverType.EXTRACTION
                : ContentDatabase.ObserverType.TRANSFER);

        ContentCategoryItemList contentListView = (ContentCategoryItemList) findViewById(R.id.content_list);
        contentListView.setIsSender(mIsUpload);
        contentListView.setContent(getTransferredContent(contentList));

        if (!mIsUpload) {
            // The order matters: the data is added, then the event is sent, then the data is
            // cleared. Without clear(false) coming last, the data would be cleared before it is
            // sent.
            IddManager.addIddDataContentTransferResult(contentList);
            IddManager.sendIddEvent(IddConstants.Event.XT2_TRANSFER_RESULT);
            IddManager.clearIddData(false);
        }

        disableGoingBackFromActionBar();

        CleanUpManager.getInstance().startCleanUp(getApplicationContext());

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Left empty so that the back key cannot return to the transfer screens.
     */
    @Override
    public void onBackPressed() {
        // Intentionally empty
    }

    /**
     * @return a list with selected and transferable items.
     */
    protected List<ContentInformation> getTransferredContent(List<ContentInformation> contentList) {
        // Keeps the input order. An empty input gives an empty list.
        List<ContentInformation> transferredContent = new ArrayList<ContentInformation>();

        for (ContentInformation content : contentList) {
            if (content.isSelectedAndTransferable()) {
                transferredContent.add(content);
            }
        }
        return transferredContent;
    }

}
