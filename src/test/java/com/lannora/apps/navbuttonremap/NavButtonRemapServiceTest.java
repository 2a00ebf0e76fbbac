/*
 * Tests NavButtonRemapService under Robolectric by calling its key-event method, against a local
 * HTTP server that counts requests and answers with the current reply. SetUp makes AsyncTask work
 * run on the calling thread and creates the service. Each test writes settings with Save, presses
 * a key with Press, then checks the clipboard, broadcasts, started activities, vibration and the
 * sound names that RemapExample.PlaySounds records. The last test writes its settings through
 * SettingsActivity instead, so it checks that the screen's keys match what the service reads.
 */
package com.lannora.apps.navbuttonremap;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.Vibrator;
import android.preference.EditTextPreference;
import android.preference.PreferenceManager;
import android.view.KeyEvent;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class NavButtonRemapServiceTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * JUnit makes a new instance for each test, so this list starts empty and the media provider
     * is in place before the service plays anything.
     */
    private final List<String> sounds = RemapExample.PlaySounds(app);
    private HttpServer server;
    /**
     * The handler reads this at request time, so a test sets it before Press; the empty default
     * answers an empty body.
     */
    private String reply = "";
    /**
     * Incremented on the server's thread for each request, including retries; tests read it after
     * Press.
     */
    private int requests;
    private NavButtonRemapService service;

    @Before
    public void SetUp() throws Exception {
        // Port 0 lets the system pick a free port; Url reads back the real one.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            requests++;
            byte[] body = reply.getBytes(UTF_8);
            // The content length is the UTF-8 byte count, not the character count.
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        // Makes AsyncTask work run immediately on the caller, so the HTTP fetch finishes within
        // the key handling or the idle that follows.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        service = Robolectric.setupService(NavButtonRemapService.class);
    }

    @After
    public void TearDown() {
        server.stop(0);
    }

    private String Url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    /** Writes settings given as pairs of key and value. */
    private void Save(Object... settings) {
        SharedPreferences.Editor prefs = PreferenceManager.getDefaultSharedPreferences(app).edit();
        // Pairs are read two at a time: Boolean values become booleans and every other value is
        // cast to String, so an odd count or a non-String key fails.
        for (int i = 0; i < settings.length; i += 2) {
            if (settings[i + 1] instanceof Boolean) prefs.putBoolean((String) settings[i], (Boolean) settings[i + 1]);
            else prefs.putString((String) settings[i], (String) settings[i + 1]);
        }
        // commit writes synchronously, so the service sees the values on the very next key event.
        prefs.commit();
    }

    /** Sends the key's down, then up event, and lets the timer run; tells whether the up was consumed. */
    private boolean Press(int keycode) {
        // Every test requires that the down event is passed on; only the up event's result is
        // returned.
        assertFalse(service.onKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keycode)));
        boolean consumed = service.onKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keycode));
        // Runs every main-looper task due within six seconds, such as delayed callbacks, before
        // the caller checks results.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        return consumed;
    }

    private CharSequence Clipboard() {
        ClipData clip = ((ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip();
        // Null when nothing was copied, which tests check with assertNull.
        return clip == null ? null : clip.getItemAt(0).getText();
    }

    @Test
    public void FetchedTextGoesToClipboard() {
        // With prefix [ and suffix ], the expected clipboard text [1234] shows that the tag and
        // both newlines are removed from this reply.
        reply = "<b>12\n34\n";
        Save("KeycodePreference_1", "abc", "KeycodePreference_2", "24", "KeycodePreference_3", "1.5", "UrlPreference_2", Url(),
                "PrefixPreference_2", "[", "SuffixPreference_2", "]", "pref_copy_clip_2", true, "pref_vibrate", true);
        // Key 25 has no slot. Slot 1's abc and slot 3's 1.5 are not whole numbers, so no request
        // is made.
        assertFalse(Press(25)); // unset slots and keycodes that are no whole number pass the key on
        assertEquals(0, requests);

        assertTrue(Press(24));
        assertEquals("[1234]", Clipboard().toString());
        assertEquals(List.of("beep"), sounds);
        // 500 ms of vibration follows from pref_vibrate being true.
        assertEquals(500, shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
    }

    @Test
    public void FetchedTextIsBroadcast() {
        reply = "hello";
        Save("KeycodePreference_3", "24", "UrlPreference_3", Url(), "PrefixPreference_3", "(", "SuffixPreference_3", ")",
                "pref_broadcast_3", true, "BroadcastPackPreference_3", "com.example.SCAN", "BroadcastExtraPreference_3", "data");
        assertTrue(Press(24));
        Intent sent = shadowOf(app).getBroadcastIntents().get(0);
        assertEquals("com.example.SCAN", sent.getAction());
        assertEquals("(hello)", sent.getStringExtra("data"));
        // Slot 3 has no clipboard setting, so only the broadcast is made.
        assertNull(Clipboard());
    }

    @Test
    public void SlotWithoutUrlLaunchesItsApp() throws Exception {
        RemapExample.InstallApp("com.example.target");
        Save("KeycodePreference_1", "24", "ProgramPreference_1", "com.example.target");
        assertTrue(Press(24));
        assertEquals("com.example.target", shadowOf(app).getNextStartedActivity().getComponent().getPackageName());
        // No URL in the slot means no request; the app is started instead.
        assertEquals(0, requests);
    }

    @Test
    public void ServerDownPlaysErrAndDeliversNothing() {
        Save("KeycodePreference_1", "24", "UrlPreference_1", Url(), "pref_copy_clip_1", true, "pref_broadcast_1", true);
        // The server is stopped before the press, so the fetch cannot connect.
        server.stop(0);
        assertTrue(Press(24));
        assertNull(Clipboard());
        assertTrue(shadowOf(app).getBroadcastIntents().isEmpty());
        assertEquals(List.of("err"), sounds);
    }

    @Test
    public void ServerErrorLaunchesAppRetriesOnceAndDeliversErrorWhenAllowed() throws Exception {
        reply = "Error: not ready";
        RemapExample.InstallApp("com.example.target");
        Save("KeycodePreference_1", "24", "UrlPreference_1", Url(), "ProgramPreference_1", "com.example.target",
                "pref_copy_clip_1", true, "pref_errors", true);
        assertTrue(Press(24));
        // A reply beginning with Error counts as a failure here: the first request plus one retry
        // makes two.
        assertEquals(2, requests);
        assertEquals("com.example.target", shadowOf(app).getNextStartedActivity().getComponent().getPackageName());
        // The error text reaches the clipboard only because pref_errors is true.
        assertEquals("Error: not ready", Clipboard().toString());
    }

    @Test
    public void KeyEnteredInSettingsSlotTenIsRemapped() {
        // setup runs onCreate, so findPreference can find the slot-ten keys, and setText stores
        // the values in the default shared preferences.
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        ((EditTextPreference) settings.findPreference("KeycodePreference_10")).setText("131");
        ((EditTextPreference) settings.findPreference("UrlPreference_10")).setText(Url());
        assertTrue(Press(131));
        assertEquals(1, requests);
    }
}
