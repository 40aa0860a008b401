package com.velnenor.xperiatransfermobile2.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;

import com.velnenor.xperiatransfermobile2.TransferApplication;
import com.velnenor.xperiatransfermobile2.util.XTPreferences;

import java.util.List;

/**
 * A ListAdapter used to display the debug menu items. Overrides
 * selection states of views in the list and records those of checkbox items.
 */
public class DebugMenuAdapter extends ArrayAdapter {

    public DebugMenuAdapter(Context context, int resource, List objects) {
        super(context, resource, objects);
    }

    /**
     * Positions in the item list; position 0 has no override and is always shown unchecked.
     */
    private static final int ITEM_LOG_TO_FILE = 1;
    private static final int ITEM_SAVE_ANDROID = 2;
    private static final int ITEM_SAVE_IOS = 3;
    private static final int ITEM_DEFAULT_CONTENT_CHECK = 4;
    private static final int ITEM_ENABLE_ICLOUD_TRANSFER = 5;
    private static final int ITEM_ENABLE_RECEIVER = 6;

    /**
     * Returns the target state for a debug item.
     *
     * @param position The position/index of the item
     * @return true if the item should be enabled, false otherwise
     */
    private boolean getEnabledStatusFromPosition(int position) {
        // Every item is enabled; the switch only leaves room for per position exceptions.
        switch (position) {
            default:
                return true;
        }
    }

    /**
     * Returns the target state for a debug item.
     *
     * @param position The position/index of the item
     * @return true if the item should be checked, false otherwise
     */
    private boolean getCheckedStatusFromPosition(int position) {
        // Unlisted positions return false.
        switch (position) {
            case ITEM_LOG_TO_FILE:
                return TransferApplication.overrideLogToFile;
            case ITEM_SAVE_ANDROID:
                return TransferApplication.overrideSaveAndroidBackup;
            case ITEM_SAVE_IOS:
                return TransferApplication.overrideSaveIosBackup;
            case ITEM_DEFAULT_CONTENT_CHECK:
                return TransferApplication.overrideDefaultContentCheck;
            case ITEM_ENABLE_ICLOUD_TRANSFER:
                return TransferApplication.overrideEnableICloudTransfer;
            case ITEM_ENABLE_RECEIVER:
                return TransferApplication.overrideEnableReceiver;
        }
        return false;
    }

    @Override
    public View getView(final int position, View v, ViewGroup parent) {
        // Create view
        final ContentHolder contentHolder;
        // State is read whenever a row is bound; a recycled row keeps its holder and click listener,
        // which act on the position stored in the holder.
        if (v == null) {
            LayoutInflater inflater = LayoutInflater.from(getContext());
            v = inflater.inflate(android.R.layout.simple_list_item_multiple_choice, parent, false);
            contentHolder = new ContentHolder();

            // Apply overridden settings
            contentHolder.position = position;
            contentHolder.isChecked = getCheckedStatusFromPosition(position);
            contentHolder.isEnabled = getEnabledStatusFromPosition(position);
            contentHolder.text = (String) getItem(position);

            v.setTag(contentHolder);
            final CheckedTextView item = ((CheckedTextView) v);

            // Set listener to keep selections consistent despite list recycling
            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The holder state is flipped first so that the view and the stored preference
                    // receive the same value.
                    contentHolder.isChecked = !contentHolder.isChecked;
                    item.setChecked(contentHolder.isChecked);
                    switch (contentHolder.position) {
                        case ITEM_LOG_TO_FILE:
                            XTPreferences.setOverrideLogToFile(getContext(), contentHolder.isChecked);
                            break;
                        case ITEM_SAVE_ANDROID:
                            XTPreferences.setOverrideSaveAndroidBackup(getContext(), contentHolder.isChecked);
                            break;
                        case ITEM_SAVE_IOS:
                            XTPreferences.setOverrideSaveIosBackup(getContext(), contentHolder.isChecked);
                            break;
                        case ITEM_DEFAULT_CONTENT_CHECK:
                            XTPreferences.setOverrideDefaultContentCheck(getContext(), contentHolder.isChecked);
                            break;
                        case ITEM_ENABLE_ICLOUD_TRANSFER:
                            XTPreferences.setOverrideEnableICloudTransfer(getContext(), contentHolder.isChecked);
                            break;
                        case ITEM_ENABLE_RECEIVER:
                            XTPreferences.setOverrideEnableReceiver(getContext(), contentHolder.isChecked);
                            break;
                    }
                }
            });
        } else {
            contentHolder = (ContentHolder) v.getTag();
            contentHolder.position = position;
            contentHolder.isChecked = getCheckedStatusFromPosition(position);
            contentHolder.isEnabled = getEnabledStatusFromPosition(position);
            contentHolder.text = (String) getItem(position);
        }

        // Apply possibly updated settings
        CheckedTextView checkedTextView = (CheckedTextView) v;
        // Reapplied on every bind, so a recycled row shows its holder state rather than a leftover
        // view state.
        checkedTextView.setChecked(contentHolder.isChecked);
        checkedTextView.setEnabled(contentHolder.isEnabled);
        checkedTextView.setClickable(contentHolder.isEnabled);
        checkedTextView.setText(contentHolder.text);

        return v;
    }

    /**
     * Class used to store information about debug menu items in the view tag
     */
    public static class ContentHolder {
        int position;
        boolean isChecked;
        boolean isEnabled;
        String text;
    }
}
