/*
 * Shows the items of one content type in a list fragment, lets the user mark or unmark them, pick
 * a sort option and confirm. onCreate reads the content type and sender flag from the intent, gets
 * a ContentItemHandler and builds the fragment through ContentItemFactory. Item selections are
 * saved before sorting or closing and loaded again each time the list view is rebuilt. A lost
 * connection finishes the screen with RESULT_CANCELED, while Done finishes it with RESULT_OK and
 * the content type.
 */
package com.velnenor.xperiatransfermobile2.ui.custom;

import android.app.Activity;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.app.ListFragment;
import android.content.Intent;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.PopupMenu;
import androidx.appcompat.widget.Toolbar;

import com.velnenor.xperiatransfermobile2.R;
import com.velnenor.xperiatransfermobile2.TransferApplication;
import com.velnenor.xperiatransfermobile2.communication.CommunicationController;
import com.velnenor.xperiatransfermobile2.communication.connection.wifi.WifiConnectionManager;
import com.velnenor.xperiatransfermobile2.content.Content;
import com.velnenor.xperiatransfermobile2.content.ContentItemHandler;
import com.velnenor.xperiatransfermobile2.content.ContentItemInformation;
import com.velnenor.xperiatransfermobile2.ui.dialog.SortItemsDialog;
import com.velnenor.xperiatransfermobile2.util.DeviceManager;
import com.velnenor.xperiatransfermobile2.util.NotificationHandler;
import com.velnenor.xperiatransfermobile2.util.TransferLog;

import java.util.List;

/**
 *
 * An activity for showing the content items for a certain content.
 */
public class ContentItemListActivity extends AppCompatActivity implements WifiConnectionManager.ConnectionBreakListener,
        SortItemsDialog.SortAppsDialogListener {

    /**
     * Key for the Serializable Content, both in the starting intent and in the result intent set
     * by saveAndCloseContentItemList.
     */
    public static final String EXTRA_CONTENT_TYPE = "ContentItemListActivity.EXTRA_CONTENT_TYPE";

    /**
     * Key for the sender flag; it defaults to false when the intent lacks it.
     */
    public static final String EXTRA_IS_SENDER = "ContentItemListActivity.EXTRA_IS_SENDER";

    private Content mContentType;

    private boolean mIsSender;

    private List<ContentItemInformation> mContentItemList;

    /**
     * Last sort option picked in SortItemsDialog; it starts at 0 and is passed back to the dialog
     * as its current choice.
     */
    private int mSelectedSortingOption;

    private TextView mSelectedItemsText;

    private IContentItemListFragment mIContentItemListFragment;

    private CommunicationController mCommunicationController;

    /**
     * String id that serves as the popup's single option title and also records which action a
     * click on it performs; updateSelectedItemsText resets it after every count change.
     */
    private int markOptionId = R.string.unmark_all;

    private ContentItemHandler contentItemHandler;

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Runs after super.onBackPressed so the back animation replaces the default finish
        // transition.
        overridePendingTransition(R.anim.back_in, R.anim.back_out);
    }

    @Override
    public void onConnectionBreak(NetworkInfo.State connectionStatus) {
        // Called through the listener registered in onStart, so it fires only while the screen is
        // started.
        setResult(Activity.RESULT_CANCELED);
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_content_item_list);


        // Adds the light-navigation-bar flag to the existing system UI flags, so flags set earlier
        // stay in place.
        if (DeviceManager.isTargetSdkOrHigher(Build.VERSION_CODES.O)) {
            // Use dark navigation bar icons
            View decor = getWindow().getDecorView();
            int flags = decor.getSystemUiVisibility() | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR;
            decor.setSystemUiVisibility(flags);
        }

        Intent intent = getIntent();
        mContentType = (Content) intent.getSerializableExtra(EXTRA_CONTENT_TYPE);
        mIsSender = intent.getBooleanExtra(EXTRA_IS_SENDER, false);

        // Returns null for a content type with no handler; the else branch then logs and finishes.
        contentItemHandler = ContentItemFactory.getContentHandler(this, mContentType);

        // Switches the notification to the application-list type only when a notification is
        // already showing.
        if (NotificationHandler.getInstance(getApplicationContext()).getCurrentNotificationType() != null) {
            NotificationHandler.getInstance(getApplicationContext())
                    .showTransferNotification(NotificationHandler.NotificationType.TYPE_APPLICATION_LIST, mIsSender);
        }
        if (contentItemHandler != null) {
            mContentItemList = contentItemHandler.getContentItemList();
            showContentItemListView();
            setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
            // getSupportActionBar is non-null here because the toolbar was set as the action bar
            // just before.
            getSupportActionBar().setDisplayShowTitleEnabled(false);

            ImageView cancelSelectionView = (ImageView) findViewById(R.id.cancel_selection_arrow);
            cancelSelectionView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onBackPressed();
                }
            });
            View dropdownSelection = findViewById(R.id.dropdown_selection);
            dropdownSelection.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showPopupMenu(v);
                }
            });

            mSelectedItemsText = (TextView) findViewById(R.id.selected_items);
            // Sets the initial count and markOptionId before the popup can first be opened.
            updateSelectedItemsText();

        } else {
            TransferLog.d("No contentItemHandler implemented for content " + mContentType);
            finish();
        }

        // The listener is registered in onStart and removed in onStop, so a screen finished above
        // never registers it.
        mCommunicationController = ((TransferApplication) getApplication()).getCommunicationController();
    }

    @Override
    protected void onStart() {
        super.onStart();
        mCommunicationController.addConnectionBreakListener(this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.content_items_settings_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_done:
                saveAndCloseContentItemList();
                break;
            case R.id.menu_sort:
                // Saves the selection first, because a new sort option rebuilds the list and
                // showContentItemListView loads each item's selection again.
                saveSelection();
                showSortDialog();
                break;
            default:
                // Do nothing
        }
        return true;
    }

    @Override
    public void onSelectSortOption(DialogFragment dialog, final int which) {
        // Picking the current option again does nothing, so the list is not rebuilt without need.
        if (mSelectedSortingOption != which) {
            mSelectedSortingOption = which;
            mContentItemList = contentItemHandler.getContentItemList();
            showContentItemListView();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Null-checked so that stopping still works if this field was never set.
        if (mCommunicationController != null) {
            mCommunicationController.removeConnectionBreakListener(this);
        }
    }

    private void loadSelection() {
        for (ContentItemInformation item : mContentItemList) {
            item.loadSelection();
        }
    }

    private void saveAndCloseContentItemList() {
        saveSelection();

        Intent intent = new Intent();
        intent.putExtra(EXTRA_CONTENT_TYPE, mContentType);
        // The content type goes back so the caller can tell which list was confirmed.
        setResult(Activity.RESULT_OK, intent);

        finish();
        // Runs right after finish so the back animation is used for this close too.
        overridePendingTransition(R.anim.back_in, R.anim.back_out);
    }

    private void saveSelection() {
        for (ContentItemInformation item : mContentItemList) {
            item.saveSelection();
        }
    }

    protected void showContentItemListView() {
        final FragmentManager fragmentManager = getFragmentManager();
        // Each call makes a new fragment that replaces the previous one in the container. The
        // interface reference and the ListFragment cast point to the same object.
        mIContentItemListFragment = ContentItemFactory.getFragment(mContentType);
        ListFragment fragment = (ListFragment) mIContentItemListFragment;
        fragmentManager.beginTransaction().replace(R.id.content_item_list_container, fragment).commit();
        // The sender flag and the loaded selections are set before the items are handed to the
        // fragment.
        mIContentItemListFragment.setIsSender(mIsSender);
        loadSelection();
        mIContentItemListFragment.addContentItems(getResources(), mContentItemList,
                new IContentItemListFragment.AddContentItemsListener() {
                    @Override
                    public void contentItemsAdded() {
                        // The container becomes visible only after the fragment reports that its
                        // items were added.
                        findViewById(R.id.content_item_list_container).setVisibility(View.VISIBLE);
                    }
                });
    }

    private void showSortDialog() {
        DialogFragment dialog = new SortItemsDialog();

        Bundle args = new Bundle();
        // The dialog reads this key to show which option is chosen now.
        args.putInt("SelectedSortingOption", mSelectedSortingOption);
        dialog.setArguments(args);

        dialog.show(getFragmentManager(), SortItemsDialog.class.getName());
    }

    private void updateSelectedItemsText() {
        int numberSelected = contentItemHandler.getNumberOfMarkedItemsInList();

        mSelectedItemsText.setText(getString(R.string.selected_list_items, numberSelected));
        boolean isEveryItemSelected = contentItemHandler.isEveryItemMarkedInList();
        // Example: with 3 of 5 items marked, the text shows 3 and the option becomes mark_all.
        // With 5 of 5 marked it becomes unmark_all.
        markOptionId = isEveryItemSelected ? R.string.unmark_all : R.string.mark_all;
    }

    public void showPopupMenu(View v) {
        PopupMenu popup = new PopupMenu(this, v);
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // The action follows the title shown. mark_all marks every item, and any other
                // value unmarks them all. The count and title are then refreshed.
                if (markOptionId == R.string.mark_all) {
                    mIContentItemListFragment.setSelectionStateOnAll(true);
                } else {
                    mIContentItemListFragment.setSelectionStateOnAll(false);
                }
                updateSelectedItemsText();
                return true;
            }
        });

        MenuInflater inflater = popup.getMenuInflater();
        inflater.inflate(R.menu.content_items_select_menu, popup.getMenu());
        MenuItem item = popup.getMenu().findItem(R.id.menu_select_all);
        // The inflated title is replaced so it matches the action the click will perform.
        item.setTitle(markOptionId);
        popup.show();
    }

}
