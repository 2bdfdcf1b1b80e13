/*
 * Default call UI hooks. It supplies the fallback avatar, builds the post-call alert as a
 * CallFinishedView, and drives an options menu whose assistant checkbox mirrors and updates the
 * call-assistant switch in CallAssistantPrefs. Themes come as a raw ConfigStore list, text getters
 * return empty strings, and typefaces are the platform defaults.
 */
package com.bravoria.call.config;

import android.graphics.Typeface;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import com.bravoria.call.CallAssistantPrefs;
import com.bravoria.call.R;
import com.bravoria.call.activity.CallIdleAlertActivity;
import com.bravoria.call.themes.Theme;
import com.bravoria.call.views.CallFinishedView;
import com.bravoria.call.views.CallIdleAlertView;

import java.util.List;

public class DefaultCallUi {
    public int getDefaultAvatarRes() {
        return R.drawable.acb_phone_default_caller_avatar;
    }

    public CallIdleAlertView createAlertView(CallIdleAlertActivity parent, CallIdleAlertActivity.CallAlertData callAlertData) {
        return new CallFinishedView(parent, callAlertData);
    }


    public void inflateMenu(MenuInflater inflater, Menu menu) {
        inflater.inflate(R.menu.acb_phone_in_call_assiatant,menu);
    }

    public void onThemesLoaded(List<Theme> themes){

    }

    public boolean prepareMenu(Menu menu) {
        boolean handled = false;
        // Returns true only when the inflated menu contains the assistant item. Its check state is
        // refreshed from prefs each time the menu is prepared.
        MenuItem item = menu.findItem(R.id.assistant_btn);
        if (item != null) {
            handled = true;
            item.setChecked(CallAssistantPrefs.isCallAssistantEnabled());
        }

        return handled;
    }


    public boolean onMenuItemSelected(MenuItem menuItem) {
        boolean handled = false;

        if (menuItem.getItemId() == R.id.assistant_btn) {
            handled = true;
            // Flips the item's own check state, then saves it, which also sends
            // NOTIFY_CHANGE_CALL_ASSISTANT; any other item returns false.
            if (menuItem.isChecked()) {
                menuItem.setChecked(false);
            } else {
                menuItem.setChecked(true);
            }
            CallAssistantPrefs.setCallAssistantEnabled(menuItem.isChecked());

        }

        return handled;
    }

    public List<?> getThemes() {
        // Returns whatever ConfigStore holds at Application/ScreenFlash/Themes, without turning
        // entries into Theme objects.
        return net.vallara.common.config.ConfigStore.getList("Application","ScreenFlash","Themes");
    }

    public boolean isAlertEnabled(){
        return false;
    }

    public String getPrimaryText(){
        return "";
    }
    public String getSecondaryText(){
        return "";
    }
    public  String getActionText(){
        return "";
    }
    public String getHintText(){
        return "";
    }
    public Typeface getBoldTypeface(){
        return Typeface.DEFAULT_BOLD;
    }

    public Typeface getRegularTypeface(){
        return Typeface.DEFAULT;
    }
}
