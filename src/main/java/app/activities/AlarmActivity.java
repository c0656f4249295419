/*
 * Shows a ringing alarm from its starting intent: the message text, the logo when one was given,
 * and two buttons. Play starts the player service intent carried in the extras when there is one.
 * Both buttons then end the alarm. Ending it first asks AlarmService to stop the alarm and then
 * closes the screen.
 */
package app.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import app.R;
import app.services.AlarmService;

import com.facebook.drawee.view.SimpleDraweeView;

/**
 * The screen of a ringing alarm, started by {@link AlarmService} with its message, logo and the player service
 * intent of the schedule's channel. Play starts that player and ends the alarm; Dismiss only ends the alarm.
 */
public final class AlarmActivity extends AppCompatActivity {

    /**
     * Prefix for every extra key, so these keys stay apart from the extras of other components.
     */
    private static final String ID = "e19577fb-92790b12-ebfe2acd-09b793bb.AlarmActivity";

    public static final String EXTRA_ID = ID + ".ID";
    public static final String EXTRA_ALARM_MESSAGE = ID + ".ALARM_MESSAGE";
    public static final String EXTRA_LOGO_URI = ID + ".LOGO_URI";
    public static final String EXTRA_PLAYER_SERVICE_INTENT = ID + ".PLAYER_SERVICE_INTENT";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity__alarm);
        final Intent intent = getIntent();
        ((TextView) findViewById(R.id.activity__alarm__text__message)).setText(intent.getCharSequenceExtra(EXTRA_ALARM_MESSAGE));
        // The logo is optional; without it the drawee keeps what its layout gives it.
        final Uri logoUri = intent.getParcelableExtra(EXTRA_LOGO_URI);
        if (logoUri != null) {
            ((SimpleDraweeView) findViewById(R.id.activity__alarm__drawee__logo)).setImageURI(logoUri);
        }
        findViewById(R.id.activity__alarm__button__play).setOnClickListener(v -> {
            // Read from the intent at click time; with no player intent, Play acts like Dismiss.
            final Intent playerIntent = getIntent().getParcelableExtra(EXTRA_PLAYER_SERVICE_INTENT);
            if (playerIntent != null) {
                startService(playerIntent);
            }
            dismiss();
        });
        findViewById(R.id.activity__alarm__button__dismiss).setOnClickListener(v -> dismiss());
    }

    private void dismiss() {
        // Stops the alarm in the service before closing, so closing the screen never leaves it
        // ringing.
        AlarmService.IntentBuilder.newAlarmTerminator(this).start();
        finish();
    }
}
