/*
 * Shows the About screen: after the base transition activity sets up, it inflates the about
 * layout, fills the supported-devices body with one of two strings depending on a customization
 * check, and records a help topic and a help-menu event through IddManager.
 */
package com.velnenor.xperiatransfermobile2.ui.help;

import android.os.Bundle;
import android.view.Menu;

import com.velnenor.xperiatransfermobile2.R;
import com.velnenor.xperiatransfermobile2.ui.custom.HelpItemView;
import com.velnenor.xperiatransfermobile2.ui.custom.TransitionActivity;
import com.velnenor.xperiatransfermobile2.util.CustomizationManager;
import com.velnenor.xperiatransfermobile2.util.idd.IddConstants;
import com.velnenor.xperiatransfermobile2.util.idd.IddManager;

/**
 * displays information about XperiaTransfer application.
 */
public class AboutAppActivity extends TransitionActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about_app);
        HelpItemView supportedDevicesView = findViewById(R.id.supported_devices_body);
        // The text is set at runtime and replaces whatever the layout put in the HelpItemView
        // body, so the choice between the two strings follows the customization check.
        if (CustomizationManager.shouldShowMlcAboutString(this)) {
            supportedDevicesView.getBodyTextView().setText(getString(R.string.about_supported_devices_body_for_mlc));
        } else {
            supportedDevicesView.getBodyTextView().setText(getString(R.string.about_supported_devices_body));
        }
        IddManager.addIddDataHelpTopic(IddConstants.HelpTopics.GENERIC_ABOUT_THIS_APP);
        IddManager.sendIddEvent(IddConstants.Event.XT2_HELP_MENU);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning true lets the options menu be displayed, but no items are added to it.
        return true;
    }
}
