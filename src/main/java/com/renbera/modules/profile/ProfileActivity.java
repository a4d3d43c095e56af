package com.renbera.modules.profile;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;

import com.renbera.cwc_877.R;
import com.renbera.general.A3BannerNotificationActivity;
import com.renbera.general.ApplicationHandler;
import com.renbera.general.api.model.EndUser;
import com.renbera.helpers.ActivityMonitor;

/**
 * The profile module: hosts ProfileFragment (from its layout) under the module title.
 */
public class ProfileActivity extends A3BannerNotificationActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The home screens fetch the profile on resume. Until that fetch answers, the form edits
        // a new profile for this device, as the fetch's own fallback does.
        ApplicationHandler applicationHandler = (ApplicationHandler) getApplication();
        if (applicationHandler.getProfile() == null) {
            EndUser profile = new EndUser();
            profile.setDeviceId(new ActivityMonitor(this).getIdentifier());
            applicationHandler.setProfile(profile);
        }
        setContentView(R.layout.profile_activity);
        setTitle();
        setHeaderImage();
    }

    /**
     * Offers the back key to ProfileFragment first, whichever view has focus (a field that loses
     * focus in touch mode leaves none), so it can ask about unsaved changes. Its dialog buttons
     * then leave through onBackPressed, which does not come here.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        Fragment profileFragment =
                getSupportFragmentManager().findFragmentById(R.id.profile_fragment);
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && profileFragment instanceof ProfileFragment
                && ((ProfileFragment) profileFragment).onKey(profileFragment.getView(),
                        event.getKeyCode(), event)) {
            return true;
        }
        return super.dispatchKeyEvent(event);
    }
}
