/*
 * Shows the titles from the debug_list_titles string array as a list through DebugMenuAdapter,
 * with the platform's multiple-choice row layout so each entry has a check mark.
 */
package com.velnenor.xperiatransfermobile2.ui;

import android.os.Bundle;
import android.widget.ListView;

import com.velnenor.xperiatransfermobile2.R;
import com.velnenor.xperiatransfermobile2.ui.adapter.DebugMenuAdapter;
import com.velnenor.xperiatransfermobile2.ui.custom.TransitionActivity;

import java.util.ArrayList;
import java.util.Collections;

/**
 * Debug menu that can be used for testing different features that aren't
 * otherwise visible.
 */
public class DebugMenuActivity extends TransitionActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_debug_menu);

        ListView list = (ListView) findViewById(R.id.debug_list);
        ArrayList<String> menuItems = new ArrayList<>();
        Collections.addAll(menuItems, getResources().getStringArray(R.array.debug_list_titles));

        list.setAdapter(new DebugMenuAdapter(this, android.R.layout.simple_list_item_multiple_choice,
                menuItems));
    }
}
