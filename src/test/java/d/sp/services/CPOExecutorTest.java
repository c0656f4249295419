/*
 * Tests CPOExecutor, which applies a batch of content provider operations, started as the app
 * starts it: through its IntentBuilder, with a result receiver and a pending intent to send
 * afterwards. Robolectric only records service starts, so runStartedCommands drains the recorded
 * starts and hands each CPOExecutor start to onHandleIntent of one created service. The tests then
 * check the stored app widget settings, the result code the receiver got and whether the post
 * broadcast went out, once for a batch that succeeds and once for a batch whose last operation
 * fails.
 */
package d.sp.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.ContentProviderOperation;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.ResultReceiver;

import app.utils.AppWidgetsSettings;
import d.sp.SimpleProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CPOExecutorTest {

    /** Runs the CPOExecutor commands that were started, as the service does with each intent. */
    public static void runStartedCommands() {
        // Created once and fed each start in turn; onHandleIntent is called directly on the test
        // thread, so each batch is done before the loop continues.
        final CPOExecutor service = Robolectric.buildService(CPOExecutor.class).create().get();
        Intent intent;
        // getNextStartedService removes each start it returns, so the loop ends once every
        // recorded start is consumed; starts of other services are dropped.
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null)
            if (CPOExecutor.class.getName().equals(intent.getComponent().getClassName()))
                service.onHandleIntent(intent);
    }

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * -1 means no result has arrived yet, because the receiver overwrites it with the reported
     * code.
     */
    private final int[] resultCode = { -1 };
    private final ResultReceiver receiver = new ResultReceiver(null) {
        @Override
        protected void onReceiveResult(int code, Bundle data) {
            resultCode[0] = code;
        }
    };

    /** Starts a batch as the app does, with a result receiver and a post pending intent, and runs it. */
    private void runBatch(ContentProviderOperation... operations) {
        // The authorities come from SimpleProvider for the class that holds app widget settings,
        // so the batch targets that provider.
        CPOExecutor.IntentBuilder
            .newBatchOperations(app, "task", SimpleProvider.getAuthorities(app, AppWidgetsSettings.class))
            .addOperations(operations)
            .setResultReceiver(receiver)
            .addPostPendingIntents(PendingIntent.getBroadcast(app, 0, new Intent("batch.done"), 0))
            .startService();
        runStartedCommands();
    }

    private boolean postIntentSent() {
        // getBroadcastIntents lists every broadcast sent so far, so the post intent counts as soon
        // as the batch has sent it.
        for (Intent intent : shadowOf(app).getBroadcastIntents())
            if ("batch.done".equals(intent.getAction())) return true;
        return false;
    }

    @Test
    public void batchIsAppliedAndReported() {
        AppWidgetsSettings.setRadioChannelId(app, 42, 7L);
        AppWidgetsSettings.setRadioChannelId(app, 420, 8L);

        // Widget 420 begins with the same digits as widget 42, so its value staying 8 shows that
        // the delete matched only widget 42.
        runBatch(AppWidgetsSettings.getCpoToDeleteAppWidgetSettings(app, 42));

        // -1 is what getRadioChannelId returns once widget 42 has no stored channel.
        assertEquals(-1L, AppWidgetsSettings.getRadioChannelId(app, 42));
        assertEquals(8L, AppWidgetsSettings.getRadioChannelId(app, 420));
        assertEquals(CPOExecutor.RESULT_OK, resultCode[0]);
        assertTrue(postIntentSent());
    }

    @Test
    public void failingOperationRollsBackTheBatch() {
        AppWidgetsSettings.setRadioChannelId(app, 42, 7L);
        // A path on the same authority with no table behind it, so an insert there fails inside
        // the batch.
        final Uri unknownTable = Uri.parse("content://" + SimpleProvider.getAuthorities(app, AppWidgetsSettings.class) + "/nothing");

        runBatch(AppWidgetsSettings.getCpoToDeleteAppWidgetSettings(app, 42),
            ContentProviderOperation.newInsert(unknownTable).withValue("key", "x").build());

        // The delete ran before the failing insert, yet the value is back: the batch was rolled
        // back as a whole.
        assertEquals(7L, AppWidgetsSettings.getRadioChannelId(app, 42));
        assertEquals(CPOExecutor.RESULT_ERROR, resultCode[0]);
        // On error the post pending intent is not sent.
        assertTrue(!postIntentSent());
    }
}
