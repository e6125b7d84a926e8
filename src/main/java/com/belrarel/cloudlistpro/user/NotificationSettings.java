/*
 * Shows eight notification checkboxes (sound, vibrate, LED, multiple, new items, updated items,
 * shared lists, friends), each preset from a boolean extra of the launching intent and returned
 * under the same key. onCreate copies the extras into fields, setupViews inflates the layout and
 * pushes the fields into the views, and the confirm listener calls saveSettings and then finish.
 * The block holding the multiple-notification options starts visible or gone according to its
 * flag, and is handed to AnimUtils whenever that box is toggled.
 */
package com.belrarel.cloudlistpro.user;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import com.belrarel.cloudlistpro.R;

import utils.AnimUtils;

public class NotificationSettings extends Activity {
    private static final String TAG = "Notification Settings";
    /**
     * These are the extra keys for both the incoming intent and the result intent, so the caller
     * has to use the same strings.
     */
    public static final String KEY_VIBRATE = "vibrate";
    public static final String KEY_SOUND = "sound";
    public static final String KEY_LED = "led";
    public static final String KEY_MULTIPLE = "multiple";
    public static final String KEY_NEW_ITEMS = "new_items";
    public static final String KEY_UPDATED_ITEMS = "updated_items";
    public static final String KEY_SHARED_LISTS = "shared_lists";
    public static final String KEY_FRIENDS = "friends";
    /**
     * These are working copies of the settings: filled from the extras, then overwritten from the
     * checkboxes in saveSettings.
     */
    private boolean mVibrateEnabled, mSoundEnabled, mLEDEnabled, mNotifyMultipleEnabled, mNotifyNewItemsEnabled, mNotifyUpdatedItemsEnabled, mNotifySharedListsEnabled, mNotifyFriendsEnabled;
    private CheckBox mVibrate, mSound, mLED, mEnableMultiple, mNewItems, mUpdatedItems, mSharedLists, mFriends;
    private ImageButton mConfirm;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "Creating notification settings");
        Bundle extras = getIntent().getExtras();
        // Without extras, and for any key missing from them, getBoolean yields false, so every box
        // starts unchecked and the multiple-notification block starts hidden.
        if (extras != null) {
            mVibrateEnabled = extras.getBoolean(KEY_VIBRATE);
            mSoundEnabled = extras.getBoolean(KEY_SOUND);
            mLEDEnabled = extras.getBoolean(KEY_LED);
            mNotifyMultipleEnabled = extras.getBoolean(KEY_MULTIPLE);
            mNotifyNewItemsEnabled = extras.getBoolean(KEY_NEW_ITEMS);
            mNotifyUpdatedItemsEnabled = extras.getBoolean(KEY_UPDATED_ITEMS);
            mNotifySharedListsEnabled = extras.getBoolean(KEY_SHARED_LISTS);
            mNotifyFriendsEnabled = extras.getBoolean(KEY_FRIENDS);
        }
        this.setupViews();
        // This must follow setupViews, which is where mConfirm is found.
        this.myClickHandler();
    }

    private void myClickHandler() {
        this.mConfirm.setOnClickListener((new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveSettings();
                finish();
            }
        }));
    }

    private void setupViews() {
        setContentView(R.layout.notifications);
        this.mConfirm = (ImageButton) this.findViewById(R.id.confirm_BTN);
        this.mSound = (CheckBox) this.findViewById(R.id.sound);
        this.mVibrate = (CheckBox) this.findViewById(R.id.vibrate);
        this.mLED = (CheckBox) this.findViewById(R.id.led);
        this.mEnableMultiple = (CheckBox) this.findViewById(R.id.multiple_notifications);
        this.mNewItems = (CheckBox) this.findViewById(R.id.notify_new_items);
        this.mUpdatedItems = (CheckBox) this.findViewById(R.id.notify_updated_items);
        this.mSharedLists = (CheckBox) this.findViewById(R.id.notify_shared_lists);
        this.mFriends = (CheckBox) this.findViewById(R.id.notify_new_friends);
        this.mNewItems.setChecked(this.mNotifyNewItemsEnabled);
        this.mUpdatedItems.setChecked(this.mNotifyUpdatedItemsEnabled);
        this.mSharedLists.setChecked(this.mNotifySharedListsEnabled);
        this.mFriends.setChecked(this.mNotifyFriendsEnabled);
        RelativeLayout container = (RelativeLayout) this.findViewById(R.id.mult_container);
        // The initial visibility is set directly from the incoming flag, with no animation.
        container.setVisibility(this.mNotifyMultipleEnabled ? View.VISIBLE : View.GONE);
        // setChecked runs before the listener is attached, so setting this initial state does not
        // trigger onCheckedChanged or AnimUtils.
        this.mEnableMultiple.setChecked(this.mNotifyMultipleEnabled);
        this.mEnableMultiple.setOnCheckedChangeListener((new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The container is looked up again here instead of reusing the outer local, then
                // passed with the new checked state to AnimUtils.runSlideAnimationOn.
                RelativeLayout container = (RelativeLayout) NotificationSettings.this.findViewById(R.id.mult_container);
                AnimUtils.runSlideAnimationOn(NotificationSettings.this.getApplicationContext(), container, isChecked);
            }
        }));
        this.mSound.setChecked(this.mSoundEnabled);
        this.mVibrate.setChecked(this.mVibrateEnabled);
        this.mLED.setChecked(this.mLEDEnabled);
    }

    /**
     * Reads every checkbox back into the fields and returns all eight flags, whether or not they
     * changed. In the click handler this runs before finish, which is what lets the caller receive
     * the result.
     */
    public void saveSettings() {
        this.mSoundEnabled = this.mSound.isChecked();
        this.mVibrateEnabled = this.mVibrate.isChecked();
        this.mLEDEnabled = this.mLED.isChecked();
        this.mNotifyMultipleEnabled = this.mEnableMultiple.isChecked();
        this.mNotifyNewItemsEnabled = this.mNewItems.isChecked();
        this.mNotifyUpdatedItemsEnabled = this.mUpdatedItems.isChecked();
        this.mNotifySharedListsEnabled = this.mSharedLists.isChecked();
        this.mNotifyFriendsEnabled = this.mFriends.isChecked();
        Intent resultIntent = new Intent();
        resultIntent.putExtra(KEY_SOUND, this.mSoundEnabled);
        resultIntent.putExtra(KEY_VIBRATE, this.mVibrateEnabled);
        resultIntent.putExtra(KEY_LED, this.mLEDEnabled);
        resultIntent.putExtra(KEY_MULTIPLE, this.mNotifyMultipleEnabled);
        resultIntent.putExtra(KEY_NEW_ITEMS, this.mNotifyNewItemsEnabled);
        resultIntent.putExtra(KEY_UPDATED_ITEMS, this.mNotifyUpdatedItemsEnabled);
        resultIntent.putExtra(KEY_SHARED_LISTS, this.mNotifySharedListsEnabled);
        resultIntent.putExtra(KEY_FRIENDS, this.mNotifyFriendsEnabled);
        this.setResult(RESULT_OK, resultIntent);
    }
}
