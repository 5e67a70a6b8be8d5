/*
 * Drives the app end to end under Robolectric: the launcher activity, the boot receiver's alarm,
 * the sync service and the settings screen. Each test writes preferences straight into the default
 * shared preferences. It then runs ToKservice synchronously through sync() and reads the
 * broadcasts back from the shadow application as name=value strings. Calendars are temp files that
 * Ics serves as file: URLs. The connectivity shadow is set to no network where the offline case is
 * tested.
 */
package de.calvitix.rapla2kustom;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.preference.EditTextPreference;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AppTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);

    /** Opens the activity as the launcher does, after checking that the manifest lists it there. */
    private <T extends Activity> T launch(Class<T> activity) {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        List<String> entries = new ArrayList<>();
        // setPackage limits the query to this app, so only its own launcher entries are collected.
        for (ResolveInfo entry : app.getPackageManager().queryIntentActivities(launcher.setPackage(app.getPackageName()), 0)) {
            entries.add(entry.activityInfo.name);
        }
        // Fails before the activity is built if the manifest gives it no MAIN/LAUNCHER entry.
        assertTrue(entries.contains(activity.getName()));
        // setup() runs create, start and resume, so whatever the activity does on launch has
        // already happened when it is returned.
        return Robolectric.buildActivity(activity, launcher.setClass(app, activity)).setup().get();
    }

    /** Runs ToKservice as Android starts it and returns what it broadcast to Kustom, as "name=value". */
    private List<String> sync() {
        // handleIntent runs the service's work on the test thread, so every broadcast exists by
        // the time it returns.
        Robolectric.buildIntentService(ToKservice.class, new Intent(app, ToKservice.class)).create().handleIntent();
        List<String> sent = new ArrayList<>();
        for (Intent broadcast : shadowOf(app).getBroadcastIntents()) {
            // Every broadcast must be a Kustom variable of the "calvitix" extension, and any other
            // broadcast fails the test.
            assertEquals(ToKservice.KUSTOM_ACTION, broadcast.getAction());
            assertEquals("calvitix", broadcast.getStringExtra(ToKservice.KUSTOM_ACTION_EXT_NAME));
            sent.add(broadcast.getStringExtra(ToKservice.KUSTOM_ACTION_VAR_NAME) + "="
                    + broadcast.getStringExtra(ToKservice.KUSTOM_ACTION_VAR_VALUE));
        }
        // Clearing lets a test call sync() several times and see only the broadcasts of each run.
        shadowOf(app).clearBroadcastIntents();
        return sent;
    }

    private String calendarUrl() throws Exception {
        // A single lecture named Vorlesung, starting tomorrow at noon.
        return Ics.file(Ics.calendar(Ics.event("Vorlesung", "Lehrveranstaltung", 1, null))).toString();
    }

    @Test
    public void launcherStartsTheServiceShowsTheToastAndFinishes() {
        ToKserviceStarter starter = launch(ToKserviceStarter.class);
        // The starter finishes itself once it has started the service and shown the toast.
        assertTrue(starter.isFinishing());
        assertEquals(app.getString(R.string.ToKservice_updated), ShadowToast.getTextOfLatestToast());
        assertEquals(ToKservice.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void bootSchedulesTheServiceNowAndEvery12Hours() {
        // From target 26 on, Android refuses the background start; from 31, the PendingIntent's flags 0.
        assertTrue(app.getApplicationInfo().targetSdkVersion < 26);
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // The broadcast is delivered through the main looper, so no alarm exists until the looper
        // is idled.
        shadowOf(Looper.getMainLooper()).idle();
        ScheduledAlarm alarm = shadowOf(app.getSystemService(AlarmManager.class)).getNextScheduledAlarm();
        assertEquals(AlarmManager.RTC, alarm.getType());
        // The first run is due at once, within a minute of now.
        assertTrue(Math.abs(alarm.getTriggerAtMs() - System.currentTimeMillis()) < 60_000);
        // 12 × 60 × 60 × 1000 = 43,200,000 ms, a repeat every 12 hours.
        assertEquals(12 * 60 * 60 * 1000L, alarm.getIntervalMs());
        // The alarm's PendingIntent must start a service, and the next line checks that this
        // service is ToKservice.
        assertTrue(shadowOf(alarm.operation).isServiceIntent());
        assertEquals(ToKservice.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void syncSendsTheStateAndTheConvertedCalendarToKustom() throws Exception {
        prefs.edit().putString("url", calendarUrl()).commit();
        List<String> sent = sync();
        // Two broadcasts: the state first, then the converted calendar text.
        assertEquals(2, sent.size());
        assertEquals("rapla-active=true", sent.get(0));
        assertTrue(sent.get(1).startsWith("rapla=Last update: "));
        assertTrue(sent.get(1).contains("[c=namec]Vorlesung[/c]"));
    }

    @Test
    public void onlyTheStateIsSentWhenSyncIsOffOfflineOrTheFetchFails() throws Exception {
        // With no url stored, only the state is sent.
        assertEquals(asList("rapla-active=true"), sync());
        // A file that does not exist makes the fetch fail.
        prefs.edit().putString("url", Ics.file().toString() + ".missing").commit();
        assertEquals(asList("rapla-active=true"), sync());
        prefs.edit().putString("url", calendarUrl()).putBoolean("sync", false).commit();
        // With sync off, the state goes out as false and the calendar is not sent.
        assertEquals(asList("rapla-active=false"), sync());
        prefs.edit().putBoolean("sync", true).commit();
        // With no active network, only the state is sent.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        assertEquals(asList("rapla-active=true"), sync());
    }

    @Test
    public void withTheCacheOnAnUnchangedCalendarIsNotSentAgain() throws Exception {
        // With the cache on, the second run gets the same calendar and sends only the state.
        prefs.edit().putString("url", calendarUrl()).putBoolean("disable_cache", false).commit();
        assertEquals(2, sync().size());
        assertEquals(asList("rapla-active=true"), sync());
    }

    @Test
    public void theUrlSetOnTheSettingsScreenIsTheOneSynced() throws Exception {
        SettingsActivity settings = launch(SettingsActivity.class);
        // The screen holds four preferences, and url is one of them.
        assertEquals(4, settings.getPreferenceScreen().getPreferenceCount());
        EditTextPreference url = (EditTextPreference) settings.findPreference("url");
        // The url row is clicked at the position given by its order, which opens its edit dialog
        // as a tap would.
        settings.getListView().performItemClick(null, url.getOrder(), 0);
        url.getEditText().setText(calendarUrl());
        ((AlertDialog) url.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling lets the dialog's OK handling store the text before the service reads the
        // preferences.
        shadowOf(Looper.getMainLooper()).idle();
        // Item 1 is the calendar text, so the url typed into the dialog is the one that was
        // fetched.
        assertTrue(sync().get(1).contains("[c=namec]Vorlesung[/c]"));
    }
}
