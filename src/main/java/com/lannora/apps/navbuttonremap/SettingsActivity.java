/*
 * Builds the settings screen in code: a root screen with two checkboxes, then ten categories
 * titled Slot 1 to Slot 10, each holding the same nine preferences whose keys end in the slot
 * number. Every preference gets its key and title and is attached through AddPreference, and the
 * finished screen is installed last. Values persist under those keys in the default shared
 * preferences.
 */
package com.lannora.apps.navbuttonremap;

import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceGroup;
import android.preference.PreferenceScreen;
import android.text.InputType;

/**
 * Settings screen that writes the default shared preferences NavButtonRemapService reads: the two
 * switches, then the ten slots, each with the keys that onKeyEvent reads for it.
 */
public class SettingsActivity extends PreferenceActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The screen comes from the activity's own preference manager, so every preference added
        // under it stores its value through that manager.
        PreferenceScreen screen = getPreferenceManager().createPreferenceScreen(this);
        AddPreference(screen, new CheckBoxPreference(this), "pref_vibrate", "Vibrate on success");
        AddPreference(screen, new CheckBoxPreference(this), "pref_errors", "Deliver error text");

        // a runs from 1 to 10, and the key suffix equals the slot number in the title, so Slot 10
        // writes KeycodePreference_10, the key the settings test fills in.
        for (int a = 1; a < 11; a++) {
            PreferenceCategory slot = new PreferenceCategory(this);
            slot.setTitle("Slot " + a);
            // The category joins the screen before its children, so it is already attached to the
            // screen's preference manager when they are added to it.
            screen.addPreference(slot);
            EditTextPreference keycode = new EditTextPreference(this);
            // Only the keycode field gets a number keyboard; the other text fields accept free
            // text.
            keycode.getEditText().setInputType(InputType.TYPE_CLASS_NUMBER);
            AddPreference(slot, keycode, "KeycodePreference_" + a, "Keycode");
            AddPreference(slot, new EditTextPreference(this), "UrlPreference_" + a, "URL");
            AddPreference(slot, new EditTextPreference(this), "ProgramPreference_" + a, "App package");
            AddPreference(slot, new EditTextPreference(this), "PrefixPreference_" + a, "Prefix");
            AddPreference(slot, new EditTextPreference(this), "SuffixPreference_" + a, "Suffix");
            AddPreference(slot, new CheckBoxPreference(this), "pref_copy_clip_" + a, "Copy to clipboard");
            AddPreference(slot, new CheckBoxPreference(this), "pref_broadcast_" + a, "Broadcast");
            AddPreference(slot, new EditTextPreference(this), "BroadcastPackPreference_" + a, "Broadcast action");
            AddPreference(slot, new EditTextPreference(this), "BroadcastExtraPreference_" + a, "Broadcast extra name");
        }
        setPreferenceScreen(screen);
    }

    /**
     * The key is what ties each widget to its stored value, and the title is only the label shown;
     * the preference is attached to the group after both are set.
     */
    private void AddPreference(PreferenceGroup group, Preference pref, String key, String title) {
        pref.setKey(key);
        pref.setTitle(title);
        group.addPreference(pref);
    }
}
