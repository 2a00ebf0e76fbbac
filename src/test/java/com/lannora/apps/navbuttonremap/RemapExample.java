/*
 * Runs the service on one key from the command line instead of asserting anything. Run installs
 * the packages named in installed and writes each system property whose name matches SETTING into
 * the default shared preferences. It then sends down and up for one key, idles the main looper six
 * seconds and prints the clipboard, broadcasts, started activity, sounds and vibration. PlaySounds
 * and InstallApp are static so NavButtonRemapServiceTest shares them.
 */
package com.lannora.apps.navbuttonremap;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.view.KeyEvent;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

/**
 * Starts the service as Android would, under Robolectric, and prints what it does with one key:
 * mvn -q test -Dtest=RemapExample -Dkey=24 -DKeycodePreference_1=24 -DUrlPreference_1=http://127.0.0.1:8000/ -Dpref_copy_clip_1=true
 * Each -D property named like a settings key is written to the default shared preferences, and
 * -Dinstalled=a,b installs those packages with a launcher activity. It is the start, not a test.
 */
@RunWith(RobolectricTestRunner.class)
public class RemapExample {

    /**
     * Accepts the two switches and the nine per-slot names with a suffix from 1 to 10; matches()
     * needs the whole name, so _0, _11 or extra text are rejected.
     */
    private static final Pattern SETTING = Pattern.compile("pref_vibrate|pref_errors|(KeycodePreference|UrlPreference"
            + "|ProgramPreference|PrefixPreference|SuffixPreference|pref_copy_clip|pref_broadcast"
            + "|BroadcastPackPreference|BroadcastExtraPreference)_([1-9]|10)");

    @Test
    public void Run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        List<String> sounds = PlaySounds(app);
        // With no property the split gives one empty string, and the isEmpty check skips it, as it
        // does for a,,b.
        for (String pkg : System.getProperty("installed", "").split(",")) {
            if (!pkg.isEmpty()) InstallApp(pkg);
        }
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run); // the fetch runs within the key's call
        NavButtonRemapService service = Robolectric.setupService(NavButtonRemapService.class);
        // The service's context reaches the same default preferences file that the application
        // context uses.
        SharedPreferences.Editor prefs = PreferenceManager.getDefaultSharedPreferences(service).edit();
        for (String name : System.getProperties().stringPropertyNames()) {
            String value = System.getProperty(name);
            if (!SETTING.matcher(name).matches()) continue;
            // Only the exact strings true and false become booleans; TRUE is stored as a string.
            if (value.equals("true") || value.equals("false")) prefs.putBoolean(name, Boolean.parseBoolean(value));
            else prefs.putString(name, value);
        }
        prefs.commit();

        // getInteger falls back to volume up (24) when the property is missing or not a whole
        // number.
        int key = Integer.getInteger("key", KeyEvent.KEYCODE_VOLUME_UP);
        System.out.println("key " + key + " down consumed: " + service.onKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, key)));
        System.out.println("key " + key + " up consumed: " + service.onKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, key)));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6)); // the timer's whole life

        ClipData clip = ((ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip();
        System.out.println("clipboard: " + (clip == null ? "(empty)" : clip.getItemAt(0).getText()));
        for (Intent i : shadowOf(app).getBroadcastIntents()) {
            for (String extra : i.getExtras().keySet()) {
                System.out.println("broadcast: action " + i.getAction() + ", extra " + extra + " = " + i.getStringExtra(extra));
            }
        }
        // Null when nothing was started, printed as none.
        Intent started = shadowOf(app).getNextStartedActivity();
        System.out.println("activity started: " + (started == null ? "none" : started.getComponent().flattenToString()));
        System.out.println("sounds played: " + sounds);
        System.out.println("vibration: " + shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds() + " ms");
    }

    /** Lets the media player open the service's sounds; the list gets the name of each one opened. */
    static List<String> PlaySounds(Context context) {
        List<String> sounds = new ArrayList<>();
        // Called for each source the media player opens; the source is compared with the resource
        // URIs of beep and err, and each match adds that resource's entry name. Every source gets
        // 400 ms length and no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            for (int id : new int[] {R.raw.beep, R.raw.err}) {
                // The android.resource URI built from package name and resource id is the form the
                // service's sounds are compared against.
                Uri uri = Uri.parse("android.resource://" + context.getPackageName() + "/" + id);
                if (source.equals(DataSource.toDataSource(context, uri))) sounds.add(context.getResources().getResourceEntryName(id));
            }
            return new ShadowMediaPlayer.MediaInfo(400, 0);
        });
        return sounds;
    }

    /** Installs a package whose launcher activity is pkg.Main. */
    static void InstallApp(String pkg) throws Exception {
        ComponentName main = new ComponentName(pkg, pkg + ".Main");
        ShadowPackageManager packages = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        // Registers the activity pkg.Main only if the package manager does not have it yet.
        packages.addActivityIfNotPresent(main);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        // The MAIN and LAUNCHER filter is what lets a launcher query for the package find
        // pkg.Main, as the launch tests expect.
        packages.addIntentFilterForActivity(main, filter);
    }
}
