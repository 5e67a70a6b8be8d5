/*
 * Starts ToKservice once as a manual refresh, shows a toast and closes at once.
 */
package de.calvitix.rapla2kustom;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

public class ToKserviceStarter extends Activity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = new Intent(this, ToKservice.class);
        startService(intent);
        Toast toast = Toast.makeText(this, getString(R.string.ToKservice_updated), Toast.LENGTH_LONG);
        toast.show();
        // Closes right after startService, and the service keeps running on its own.
        finish();
    }
}
