/*
 * Unset properties fall back to an empty url and ignore list and to true for sync and
 * disable_cache. The service intent is always taken from what Robolectric recorded, either the
 * alarm's saved intent or the activity's started service. This means the run follows the same path
 * the app takes. Only KUSTOM_ACTION broadcasts are printed, each as extension, name and value on
 * standard output.
 */
package de.calvitix.rapla2kustom;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * The README's start, not a test: stores -Durl (and -Dignore_classes, -Dsync, -Ddisable_cache when
 * given) where the settings screen keeps them, starts the app from the launcher, or with -Dboot
 * from the alarm that the boot receiver schedules, runs the service that was started, and prints
 * each variable broadcast as Kustom, which is not part of this project, would receive it.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() {
        Application app = RuntimeEnvironment.getApplication();
        // commit() writes the values synchronously, so they are in place before anything reads
        // them.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("url", System.getProperty("url", ""))
                .putString("ignore_classes", System.getProperty("ignore_classes", ""))
                .putBoolean("sync", Boolean.parseBoolean(System.getProperty("sync", "true")))
                .putBoolean("disable_cache", Boolean.parseBoolean(System.getProperty("disable_cache", "true")))
                .commit();
        Intent service;
        // Only the presence of -Dboot matters; its value is ignored.
        if (System.getProperty("boot") != null) {
            app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
            // The boot broadcast is handled on the main looper, so the alarm is set only after
            // idling.
            shadowOf(Looper.getMainLooper()).idle();
            // The PendingIntent's saved intent is the one the alarm would fire.
            service = shadowOf(shadowOf(app.getSystemService(AlarmManager.class))
                    .getNextScheduledAlarm().operation).getSavedIntent();
            System.out.println("After boot, the alarm starts " + service.getComponent().getClassName());
        } else {
            Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
            // setup() runs the whole launch, which starts the service and shows the toast.
            Robolectric.buildActivity(ToKserviceStarter.class, launcher.setClass(app, ToKserviceStarter.class)).setup();
            System.out.println("Toast: " + ShadowToast.getTextOfLatestToast());
            service = shadowOf(app).getNextStartedService();
        }
        // Runs the service synchronously with the recorded intent, so all broadcasts exist for the
        // loop below.
        Robolectric.buildIntentService(ToKservice.class, service).create().handleIntent();
        for (Intent sent : shadowOf(app).getBroadcastIntents()) {
            // Skips any broadcast that is not meant for Kustom.
            if (ToKservice.KUSTOM_ACTION.equals(sent.getAction())) {
                System.out.println(sent.getStringExtra(ToKservice.KUSTOM_ACTION_EXT_NAME) + " "
                        + sent.getStringExtra(ToKservice.KUSTOM_ACTION_VAR_NAME) + " =\n"
                        + sent.getStringExtra(ToKservice.KUSTOM_ACTION_VAR_VALUE));
            }
        }
    }
}
