/*
 * Activity that finishes inside onCreate, so it displays nothing.
 */
package app.activities;

import android.app.Activity;
import android.os.Bundle;

public class DummyActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstance) {
        super.onCreate(savedInstance);
        finish();
    }
}
