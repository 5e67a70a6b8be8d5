package de.calvitix.rapla2kustom;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class BootReceiver extends BroadcastReceiver {
    public void onReceive(Context context, Intent intent) {
        Intent intentn = new Intent(context, ToKservice.class);
        PendingIntent pintent = PendingIntent.getService(context, 0, intentn, 0);
        AlarmManager alarm = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // Runs the service now and then every 12 hours. An RTC alarm does not wake the device; a
        // missed alarm fires when the device next wakes.
        alarm.setRepeating(AlarmManager.RTC, System.currentTimeMillis(), AlarmManager.INTERVAL_HALF_DAY, pintent);
    }
}
