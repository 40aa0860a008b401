package com.velnenor.xperiatransfermobile2.ui.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;

import com.velnenor.xperiatransfermobile2.R;
import com.velnenor.xperiatransfermobile2.util.DeviceManager;

import java.util.Map;
import java.util.TreeMap;

/**
 * Dialog showing sort options.
 * The hosting activity needs to implement the SortAppsDialogListener;
 * onSelectSortOption() will be called on the activity
 * when a selection is made.
 *
 */
@SuppressWarnings("WeakerAccess")
public class SortItemsDialog extends DialogFragment {

    public static final String EXTRA_SELECTED_SORTING_OPTION = "SelectedSortingOption";
    public static final int SORT_BY_NAME_ID = 0;
    public static final int SORT_BY_SIZE_ID = 1;
    SortAppsDialogListener mListener;
    private Map<Integer, String> mSortOptionsMap;

    private int mSelectedOption;

    /**
     * Callback receiving the list index chosen in the dialog.
     */
    public interface SortAppsDialogListener {
        /**
         * The activity on which the dialog
         * is shown should implement this function and specify what it should do when
         * a sorting option has been chosen.
         *
         * @param dialog dialog fragment
         * @param which Selected item index in the list
         */
        void onSelectSortOption(DialogFragment dialog, int which);
    }

    /**
     * Setup listeners for the attached context
     *
     * @param context context
     * @throws ClassCastException if context is not a SortAppsDialogListener
     */
    private void attachFragment(Context context) {
        // Reads arguments, so the fragment must have been given a Bundle before attaching; a
        // missing Bundle throws NullPointerException.
        try {
            mSelectedOption = getArguments().getInt(EXTRA_SELECTED_SORTING_OPTION,
                    SORT_BY_NAME_ID);
            mListener = (SortAppsDialogListener) context;
            // A TreeMap keeps entries sorted by key, so the list index equals the option ID: name
            // at 0, size at 1. The listener's which argument relies on this match.
            mSortOptionsMap = new TreeMap<>();
            mSortOptionsMap.put(SORT_BY_NAME_ID,
                    getResources().getString(R.string.sort_apps_by_name));
            mSortOptionsMap.put(SORT_BY_SIZE_ID,
                    getResources().getString(R.string.sort_apps_by_size));
        } catch (ClassCastException e) {
            // The activity doesn't implement the interface, throw exception
            throw new ClassCastException(getActivity().getLocalClassName()
                    + " doesn't implement SortAppsDialogListener");
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        attachFragment(context);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                .setTitle(R.string.sort_apps_dialog_title)
                .setSingleChoiceItems(mSortOptionsMap.values().toArray(
                        new CharSequence[mSortOptionsMap.size()]),
                        mSelectedOption,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                mListener.onSelectSortOption(SortItemsDialog.this,
                                        which);
                                // Selecting an option closes the dialog immediately; no confirm
                                // button is needed.
                                dismiss();
                            }
                        })
                .setNegativeButton(R.string.cancel_button, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dismiss();
                    }
                })
                .setCancelable(true);

        return builder.create();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // On newer targets the Context overload already ran attachFragment(), so returning here
        // avoids initialising twice. Older platforms only call this Activity overload.
        if (DeviceManager.isTargetSdkOrHigher(Build.VERSION_CODES.M)) {
            return;
        }
        attachFragment(activity);
    }
}
