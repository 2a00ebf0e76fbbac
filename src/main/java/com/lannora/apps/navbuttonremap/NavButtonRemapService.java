package com.lannora.apps.navbuttonremap;

import android.accessibilityservice.AccessibilityService;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Build;
import android.os.CountDownTimer;
import android.os.SystemClock;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.accessibility.AccessibilityEvent;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

/**
 * Accessibility service that turns key presses into actions. On key up, a key matching one of ten
 * configured keycodes is consumed. The service then fetches its URL or launches its app, and hands
 * any fetched text to a timer that puts it on the clipboard or broadcasts it.
 */
public class NavButtonRemapService extends AccessibilityService {

    private boolean  TimerRunning = false,
                     pref_vibrate,
                     pref_pasteerror;

    /**
     * The background fetch writes these and the timer reads them. A non-empty value means a
     * delivery is pending, and the timer resets it to "" once delivered.
     */
    private String   ClipCopyData = "",
                    BroadCopyData = "",
                    BroadPackData = "",
                    BroadExtraData = "";

    @Override
    public void onAccessibilityEvent(AccessibilityEvent event) {
        //Don't require anything here for our purposes, but we need to implement it
    }

    @Override
    public void onInterrupt() {
        // Don't require anything here for our purposes, but we need to implement it
    }

    @Override
    public void onCreate() {

    }

    public void PlaySound(String WhichSound){
        MediaPlayer ring;

        if (WhichSound == "beep") {
            ring= MediaPlayer.create(this,R.raw.beep);
            ring.setOnCompletionListener(MediaPlayer::release);
            ring.start();
        }
        if (WhichSound == "err") {
            ring=MediaPlayer.create(this,R.raw.err);
            ring.setOnCompletionListener(MediaPlayer::release);
            ring.start();
        }
    }

    public void DoClipboard(String ClipStuff) {
        ClipboardManager clipboard = (ClipboardManager) this.getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clip = ClipData.newPlainText("", ClipStuff);
        clipboard.setPrimaryClip(clip);
    }

    public void DoBroadcast(String BroadStuff,String BroadcastPack,String Extra){
        Log.d(Extra, "Broadcast: " + BroadStuff);

        Intent i = new Intent();
        // The extra key is the configured extra name, and the action is the configured broadcast
        // name. Both may be empty if the slot left them unset.
        i.putExtra(Extra, BroadStuff);
        i.setAction(BroadcastPack);
        // Lets receivers in apps that are in the stopped state receive the broadcast too.
        i.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
        getApplicationContext().sendBroadcast(i);
    }

    @Override
    public boolean onKeyEvent(KeyEvent event) {
        // Get Preferences
        SharedPreferences SavedPrefs  = PreferenceManager.getDefaultSharedPreferences(this);
        pref_vibrate    = SavedPrefs.getBoolean("pref_vibrate", false);
        pref_pasteerror = SavedPrefs.getBoolean("pref_errors", false);

        // Start the background class for delayed paste- this is how we paste after keycode passback
        if (!TimerRunning) {
            TimerRunning = true;
                new CountDownTimer(6000, 100) { // 6 seconds- adjust or handle auto cancellation

                    public void onTick(long millisUntilFinished) {
                        if (ClipCopyData != "") { // Is there something to put on the clipboard?
                            DoClipboard(ClipCopyData); // Yes?  then copy it
                            ClipCopyData = ""; // set flag as complete
                            TimerRunning=false; // Set the flag as complete
                            this.cancel(); // shut down the timer
                        }

                        if (BroadCopyData != "") { // Is there something to broadcast?
                            DoBroadcast(BroadCopyData,BroadPackData,BroadExtraData);
                            BroadCopyData = ""; // set flag as complete
                            TimerRunning=false; // Set the flag as complete
                            this.cancel(); // shut down the timer
                        }
                    }

                    public void onFinish() {
                        TimerRunning=false; // Set the flag as complete
                    }
                }.start(); // start all this up
            }

            // Only the release of a key triggers anything.
            if (event.getAction() == KeyEvent.ACTION_UP) {
                int keycode = event.getKeyCode();
                // Activate a button on up press
                for (int a = 1; a < 11; a++) {
                    // Check for KeyCode match starting with the first set of preferences, and looping until we find a match
                    String KeycodePreference   = SavedPrefs.getString("KeycodePreference_" + Integer.toString(a), "");
                    if (KeycodePreference.equals("") == false) {
                        if (isNumeric(KeycodePreference)) {
                            if (keycode == Integer.parseInt(KeycodePreference)) {
                                // Found one, get its stored data and send to the server
                                TagHolder tag = new TagHolder();
                                tag.KeycodePreference = SavedPrefs.getString("KeycodePreference_" + Integer.toString(a), "");
                                tag.ProgramPreference = SavedPrefs.getString("ProgramPreference_" + Integer.toString(a), "");
                                tag.UrlPreference = SavedPrefs.getString("UrlPreference_" + Integer.toString(a), "");
                                tag.PrefixPreference = SavedPrefs.getString("PrefixPreference_" + Integer.toString(a), "");
                                tag.SuffixPreference = SavedPrefs.getString("SuffixPreference_" + Integer.toString(a), "");
                                tag.pref_copy_clip   = SavedPrefs.getBoolean("pref_copy_clip_" + Integer.toString(a),false);
                                tag.pref_broadcast = SavedPrefs.getBoolean("pref_broadcast_" + Integer.toString(a),false);
                                tag.BroadcastPackPreference = SavedPrefs.getString("BroadcastPackPreference_" + Integer.toString(a), "");
                                tag.BroadcastExtraPreference = SavedPrefs.getString("BroadcastExtraPreference_" + Integer.toString(a), "");
                                // if we have a URL or a program name, get going
                                if (!tag.UrlPreference.isEmpty()) {
                                    RunBackgroundTask(tag);
                                }

                                if (tag.UrlPreference.isEmpty() && !tag.ProgramPreference.isEmpty()) {
                                    StartApp(tag.ProgramPreference);
                                }
                                // Returning true consumes the key. Returning false at the end
                                // passes unmatched keys and key-down events on to the system.
                                return true;
                            }
                        }
                    }
                }
            }
        return false;
    }

    private void RunBackgroundTask(TagHolder tag) { new HttpOperation().execute(tag); }

    public void StartApp(String ProgramPreference) {
        boolean pref_error=false;
        if (ProgramPreference != "") { // if not an empty preference, look for the launcher intent for the target program
            // Null comes back when the package has no launcher activity or is not installed.
            Intent IntentToRun = getPackageManager().getLaunchIntentForPackage(ProgramPreference);
            if (IntentToRun != null) { // if something came back, run it!
                startActivity(IntentToRun);
            } else {
                pref_error = true; // set an error flag if the returned intent came back empty, perhaps because no app exists with that package name
            }
        } else {
            pref_error = true; // set an error flag if the package name given was empty
        }
    }

    public void VibrateMe() {
        if (pref_vibrate) {
            // Play a vibration if the user wants one
            Vibrator v = (Vibrator) this.getSystemService(Context.VIBRATOR_SERVICE);
            // VibrationEffect exists only from API 26, so older devices use the plain 500 ms
            // vibrate call.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                v.vibrate(VibrationEffect.createOneShot(500, VibrationEffect.DEFAULT_AMPLITUDE));
            } else {
                //deprecated in API 26
                v.vibrate(500);
            }
        }
    }

    /**
     * Null counts as non-numeric. Any string Integer.parseInt accepts counts as numeric.
     */
    public static boolean isNumeric(String strNum) {
        if (strNum == null) {
            return false;
        }
        try {
            Integer.parseInt(strNum);
        } catch (NumberFormatException nfe) {
            return false;
        }
        return true;
    }

        private class HttpOperation extends AsyncTask<TagHolder, Void, TagHolder> {

            @Override
            protected TagHolder doInBackground(TagHolder... tags) {
                TagHolder tag = tags[0];

                try {
                    tag.Tag = GetTag(tag.UrlPreference); // get the webpage data
                    // A server error with an app configured is retried exactly once, one second
                    // after launching the app.
                    if (tag.Tag.contains("Error:") && (tag.ProgramPreference != "")) {
                        StartApp(tag.ProgramPreference);
                        SystemClock.sleep(1000); // Sleep one second and try again- the program may not have been running, so we just started it and need to give the webserver a moment
                        // Retry our URL one more time
                        tag.Tag = GetTag(tag.UrlPreference);
                    }

                    if (tag.Tag.contains("Error:") || tag.Tag.contains("TimeOut")) {// Looks like we have an error from the server at this point
                        // Clearing the text here means nothing is copied or broadcast for this
                        // error.
                        if (!pref_pasteerror) tag.Tag = ""; // are you ok with an error string from the server pasting to the clipboard?
                        PlaySound("err"); //yeah something went wrong
                    } else {
                        if (pref_vibrate) VibrateMe(); // Vibrate phone if option set
                        PlaySound("beep"); // Play a success tone
                    }

                    if (tag.pref_copy_clip) {
                        if (!tag.Tag.isEmpty()) ClipCopyData = tag.PrefixPreference + tag.Tag + tag.SuffixPreference;
                    }

                    if (tag.pref_broadcast) {
                        if (!tag.Tag.isEmpty()) {
                            BroadPackData = tag.BroadcastPackPreference;
                            BroadExtraData = tag.BroadcastExtraPreference;
                            BroadCopyData = tag.PrefixPreference + tag.Tag + tag.SuffixPreference;
                        }
                    }
                    // Clean out the tag prior to passing it back to the main thread
                    tag.Tag = "";
                } catch (Exception e) {}
                return tag;

            }

            private String GetTag(String sLocation) {

                String sTag = "";
                String line, sURL;
                URL url;
                URLConnection conn;
                BufferedReader rd = null;

                try {
                    //Connect to the URL
                    sURL = sLocation.trim();
                    url = new URL(sURL);
                    conn = url.openConnection();

                    // if this is a Web connection do this stuff
                    if (conn instanceof HttpURLConnection) {
                        // prepare a stream
                        rd = new BufferedReader(new InputStreamReader(url.openStream()));
                        // break the stream into the local buffer
                        while ((line = rd.readLine()) != null) {
                            // Lines are joined without separators, so a multi-line reply becomes
                            // one string.
                            sTag += line;
                        }
                        rd.close(); // all done with the in stream

                        // Strip out everything to do with an HTML tag if it is present
                        int pos = sTag.lastIndexOf(">");
                        if (pos > 0) {
                            return sTag.substring(pos + 1);
                        }
                        // Connections that are not HTTP skip this block, and their result ends as
                        // "Error: server not found".
                        return sTag;
                    }
                } catch (ConnectException e) {
                    // Server is offline
                } catch (MalformedURLException e1) {
                    e1.printStackTrace(); // Something wrong with the web address for this tag in preferences
                    sTag = "Error: " + e1.getMessage();
                } catch (IOException e) {
                    e.printStackTrace(); // Can't find URL
                    sTag = "Error: server not found";
                } catch (Exception e) {
                    e.printStackTrace(); // A wild error has appeared
                    sTag = "Error: " + e.getMessage();
                } finally {
                    if (rd != null) try { rd.close(); } catch (IOException e) {} // also when reading failed partway
                }
                // no response from the server is bad too
                if (sTag == "") sTag="Error: server not found";

                return sTag;
            }
        } // end of httpoperation

    /**
     * Settings of one matched slot, plus the fetched text in Tag, carried from the key handler
     * into the background task.
     */
    private class TagHolder {
            String KeycodePreference        ,
                   UrlPreference            ,
                   ProgramPreference        ,
                   PrefixPreference         ,
                   SuffixPreference         ,
                   Tag                      ,
                   BroadcastPackPreference  ,
                   BroadcastExtraPreference ;

            Boolean pref_copy_clip          ,
                    pref_broadcast          ;
    }

}
