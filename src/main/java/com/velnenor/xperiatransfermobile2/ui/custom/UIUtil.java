package com.velnenor.xperiatransfermobile2.ui.custom;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.widget.CheckBox;

import androidx.core.widget.CompoundButtonCompat;

import com.velnenor.xperiatransfermobile2.R;

/**
 * Contains utility methods when interacting with UI components.
 */
public class UIUtil {
    /**
     * Sets the checkbox button color.
     *
     * @param ctx the context
     * @param checkBox checkbox to change color for
     * @param selected not used
     */
    public static void setCheckboxColor(Context ctx, CheckBox checkBox, boolean selected) {
        // ColorStateList uses the first matching row, so checked must come before enabled; a
        // disabled checked box matches the first row and is still drawn in the main colour.
        int[][] checkboxStates = new int[][] {
                new int[]{android.R.attr.state_checked}, // selected
                new int[]{android.R.attr.state_enabled}, // unselected
                new int[]{-android.R.attr.state_enabled}, // disabled
        };
        int[] checkBoxColors;
        final Resources resources = ctx.getResources();
        // The colours pair up by position with the states above.
        checkBoxColors = new int[]{
                resources.getColor(R.color.main_color),
                resources.getColor(R.color.checkbox_unselected_color),
                resources.getColor(R.color.disable_grey)
        };
        CompoundButtonCompat.setButtonTintList(checkBox,
                new ColorStateList(checkboxStates, checkBoxColors));
    }
}
