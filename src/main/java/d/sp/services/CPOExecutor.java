package d.sp.services;

import android.app.PendingIntent;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.util.Log;

import d.res.intents.ServiceBuilder;
import d.sp.SimpleContract;
import d.sp.Sp;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Runs a batch of provider operations or a bulk insert off the main thread, then reports results
 * to an optional ResultReceiver and PendingIntent.
 */
public class CPOExecutor extends BaseIntentService {

	private static final String CLASSNAME = CPOExecutor.class.getName();

	public static final int RESULT_OK = 0;
	public static final int RESULT_ERROR = 1;

	public static final String ACTION_EXECUTE_OPERATIONS = CLASSNAME + ".EXECUTE_OPERATIONS";
	public static final String ACTION_BULK_INSERT = CLASSNAME + ".BULK_INSERT";

	public static final String EXTRA_TASK_ID = CLASSNAME + ".TASK_ID";
	public static final String EXTRA_AUTHORITY = CLASSNAME + ".AUTHORITY";
	public static final String EXTRA_OPERATIONS = CLASSNAME + ".OPERATIONS";
	public static final String EXTRA_URI = CLASSNAME + ".URI";
	public static final String EXTRA_CONTENT_VALUES = CLASSNAME + ".CONTENT_VALUES";
	public static final String EXTRA_RESULT_RECEIVER = CLASSNAME + ".RESULT_RECEIVER";
	public static final String EXTRA_PENDING_INTENT_RESULT = CLASSNAME + ".PENDING_INTENT_RESULT";
	public static final String EXTRA_NOTIFICATION_URIS = CLASSNAME + ".NOTIFICATION_URIS";

	public static final String EXTRA_CONTENT_PROVIDER_RESULTS = CLASSNAME + ".CONTENT_PROVIDER_RESULTS";
	public static final String EXTRA_BULK_INSERT_COUNT = CLASSNAME + ".BULK_INSERT_COUNT";
	public static final String EXTRA_THROWABLE = CLASSNAME + ".THROWABLE";

	/**
	 * Query parameter read from each notification uri to decide whether notifyChange asks for
	 * network sync.
	 */
	public static final String PARAM_SYNC_TO_NETWORK = "4210a3a5-141f0147-11609534-6f7cc523.SYNC_TO_NETWORK";

	public CPOExecutor() {
		this(CLASSNAME);
	}

	public CPOExecutor(String name) {
		super(name);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (Sp.DEBUG)
			Log.d("D::SP::0.1.2", CLASSNAME + "#onHandleIntent() >> " + intent);

		if (intent == null)
			return;

		if (ACTION_EXECUTE_OPERATIONS.equals(intent.getAction()))
			executeOperations(intent);
		else if (ACTION_BULK_INSERT.equals(intent.getAction()))
			bulkInsert(intent);
	}

	/**
	 * Applies the batch from the intent. A missing authority or operations list throws inside the
	 * try, so it is reported as an error instead of crashing the service.
	 */
	protected void executeOperations(Intent intent) {
		final String taskId = intent.getStringExtra(EXTRA_TASK_ID);

		final String authority = intent.getStringExtra(EXTRA_AUTHORITY);
		final ArrayList<ContentProviderOperation> operations =
			intent.getParcelableArrayListExtra(EXTRA_OPERATIONS);

		bloc: {
			Throwable t = null;
			boolean ok = false;
			ContentProviderResult[] results = null;

			try {
				results = getContentResolver().applyBatch(authority, operations);
				// Success here only means applyBatch returned; the loop below can still clear it.
				ok = true;
				// A result that neither affected rows nor produced a uri marks the batch as failed
				for (ContentProviderResult result : results)
					if ((result.count == null || result.count.intValue() == 0) && result.uri == null) {
						ok = false;
						break;
					}

				// Observers are notified only when every result reports a change.
				if (ok)
					this.notifyChangesToUris(intent);
			} catch (Throwable _t) {
				t = _t;
				Log.e("D::SP::0.1.2", _t.getMessage(), _t);
			}

			// If requested, report the operations results to a ResultReceiver
			final ResultReceiver receiver = intent.getParcelableExtra(EXTRA_RESULT_RECEIVER);
			if (receiver != null) {
				Bundle resultData = new Bundle();
				resultData.putString(EXTRA_TASK_ID, taskId);
				resultData.putParcelableArray(EXTRA_CONTENT_PROVIDER_RESULTS, results);
				resultData.putSerializable(EXTRA_THROWABLE, t);
				// The result code reflects only whether an exception occurred, so a batch with an
				// empty result still sends RESULT_OK while ok stays false.
				receiver.send((t == null) ? RESULT_OK : RESULT_ERROR, resultData);
			}

			// If requested, send the operations results to a PendingIntent
			final PendingIntent pi = intent.getParcelableExtra(EXTRA_PENDING_INTENT_RESULT);
			if (pi != null) {
				Intent i = new Intent()
					.putExtra(EXTRA_TASK_ID, taskId)
					.putExtra(EXTRA_CONTENT_PROVIDER_RESULTS, results)
					.putExtra(EXTRA_THROWABLE, t);
				try {
					// A cancelled PendingIntent throws here; it is logged so post intents can
					// still be sent.
					pi.send(this, (t == null) ? RESULT_OK : RESULT_ERROR, i);
				} catch (Throwable tt) {
					Log.e("D::SP::0.1.2", tt.getMessage(), tt);
				}
			}

			// Post pending intents run only after a fully successful batch, never on error.
			if (ok)
				IntentBuilder.sendPostPendingIntents(intent);
		}
	}

	/**
	 * Inserts all content values at the uri. A null value list throws inside the try and is
	 * reported as an error.
	 */
	protected void bulkInsert(Intent intent) {
		final String taskId = intent.getStringExtra(EXTRA_TASK_ID);

		final Uri uri = intent.getParcelableExtra(EXTRA_URI);
		final ArrayList<ContentValues> cvs =
			intent.getParcelableArrayListExtra(EXTRA_CONTENT_VALUES);

		bloc: {
			Throwable t = null;
			int count = 0;
			boolean ok = false;

			try {
				count = getContentResolver().bulkInsert(
					uri, cvs.toArray(new ContentValues[cvs.size()]));
				// Partial success counts as failure: inserting 3 of 5 rows gives count 3 and skips
				// notifications and post intents, though the result code is still RESULT_OK.
				ok = (count == cvs.size());

				if (ok)
					this.notifyChangesToUris(intent);
			} catch (Throwable _t) {
				t = _t;
				Log.e("D::SP::0.1.2", _t.getMessage(), _t);
			}

			// If requested, report the operations results to a ResultReceiver
			final ResultReceiver receiver = intent.getParcelableExtra(EXTRA_RESULT_RECEIVER);
			if (receiver != null) {
				Bundle resultData = new Bundle();
				resultData.putString(EXTRA_TASK_ID, taskId);
				resultData.putInt(EXTRA_BULK_INSERT_COUNT, count);
				resultData.putSerializable(EXTRA_THROWABLE, t);
				receiver.send((t == null) ? RESULT_OK : RESULT_ERROR, resultData);
			}

			// If requested, send the operations results to a PendingIntent
			final PendingIntent pi = intent.getParcelableExtra(EXTRA_PENDING_INTENT_RESULT);
			if (pi != null) {
				Intent i = new Intent()
					.putExtra(EXTRA_TASK_ID, taskId)
					.putExtra(EXTRA_BULK_INSERT_COUNT, count)
					.putExtra(EXTRA_THROWABLE, t);
				try {
					pi.send(this, (t == null) ? RESULT_OK : RESULT_ERROR, i);
				} catch (Throwable tt) {
					Log.e("D::SP::0.1.2", tt.getMessage(), tt);
				}
			}

			if (ok)
				IntentBuilder.sendPostPendingIntents(intent);
		}
	}

	/**
	 * Each uri is notified with a null observer, so every registered observer receives the change.
	 */
	protected void notifyChangesToUris(Intent intent) {
		final ArrayList<Uri> uris =
			intent.getParcelableArrayListExtra(EXTRA_NOTIFICATION_URIS);
		if (uris == null)
			return;

		for (Uri uri : uris)
			getContentResolver().notifyChange(
				uri,
				null,
				SimpleContract.getBooleanQueryParameter(uri, PARAM_SYNC_TO_NETWORK, false));
	}

	/**
	 * An {@link Intent} builder class for the {@link CPOExecutor} service. Prepares the 
	 * service for sending {@link ContentProviderOperation}s or calling {@link android.content.ContentResolver#bulkInsert(Uri, ContentValues[])}
	 * for an {@link android.content.ContentProvider}.
	 * 
	 * To create a new intent builder instance, use the static method {@link #newBatchOperations(Context, String, String)}
	 * or {@link #newBulkInsert(Context, String, Uri)}.
	 */
	public static class IntentBuilder extends ServiceBuilder {

		/**
		 * Maps each action to the extras build() demands; an action absent from this map is
		 * rejected.
		 */
		private static final Map<String,String[]> MAP__ACTIONS__REQUIRED_EXTRAS;
		static {
			Map<String,String[]> m = new HashMap<String, String[]>();
			m.put(ACTION_EXECUTE_OPERATIONS, new String[] {EXTRA_TASK_ID, EXTRA_AUTHORITY, EXTRA_OPERATIONS});
			m.put(ACTION_BULK_INSERT, new String[] {EXTRA_TASK_ID, EXTRA_URI, EXTRA_CONTENT_VALUES});
			MAP__ACTIONS__REQUIRED_EXTRAS = Collections.unmodifiableMap(m);
		}

		private IntentBuilder(Context context) {
			super(context, CPOExecutor.class);
			// Lets the base builder derive a uri for pending intents it creates.
			this.setAutoBuildUriForPendingIntent(true);
		}

		/**
		 * Creates an intent builder for a batch operation.
		 * @param context the context this service runs
		 * @param taskId an unique identifier for the task
		 * @param authority the content provider authority where to execute the operations
		 * @return an intent builder instance
		 */
		public static IntentBuilder newBatchOperations(Context context,
			String taskId, String authority) {
			// The cast holds because setAction is called on an IntentBuilder instance.
			return (IntentBuilder) new IntentBuilder(context)
				.setTaskId(taskId)
				.setAuthority(authority)
				.setAction(ACTION_EXECUTE_OPERATIONS);
		}

		/**
		 * Creates an intent builder for bulk insertion.
		 * @param context the context this service runs
		 * @param taskId an unique identifier for the task
		 * @param uri the content uri to bulk insert values
		 * @return an intent builder instance
		 */
		public static IntentBuilder newBulkInsert(Context context,
			String taskId, Uri uri) {
			return (IntentBuilder) new IntentBuilder(context)
				.setTaskId(taskId)
				.setUri(uri)
				.setAction(ACTION_BULK_INSERT);
		}

		@Override
		public Intent build() throws IllegalArgumentException {
			// No action, or an unknown one, yields null and fails the build.
			String[] requiredExtras = MAP__ACTIONS__REQUIRED_EXTRAS.get(this.getIntent().getAction());
			if (requiredExtras == null)
				throw new IllegalArgumentException("Missing action");
			// Only presence is checked, so an extra stored as null still passes.
			for (String requiredExtra : requiredExtras)
				if (!this.getIntent().hasExtra(requiredExtra))
					throw new IllegalArgumentException("Missing required extra: " + requiredExtra);

			return super.build();
		}

		/**
		 * Sets the task id for the batch processing.
		 */
		@SuppressWarnings("unchecked")
		public <T extends IntentBuilder> T setTaskId(String taskId) {
			this.getIntent().putExtra(EXTRA_TASK_ID, taskId);
			return (T)this;
		}

		/**
		 * Sets the authority of the target content provider. Usually this is the same
		 * as the {@link Uri#getAuthority()} of the data being changed.
		 */
		@SuppressWarnings("unchecked")
		public <T extends IntentBuilder> T setAuthority(String authority) {
			this.getIntent().putExtra(EXTRA_AUTHORITY, authority);
			return (T)this;
		}

		/**
		 * Add one or more operations to the intent data being built.
		 * @param operations one or more operations
		 */
		@SuppressWarnings("unchecked")
		public <T extends IntentBuilder> T addOperations(ContentProviderOperation... operations) {
			// Empty input leaves any stored operations unchanged rather than clearing them.
			if (operations == null || operations.length == 0)
				return (T)this;

			ArrayList<ContentProviderOperation> ops =
				new ArrayList<ContentProviderOperation>();
			Collections.addAll(ops, operations);
			return this.addOperations(ops);
		}

		/**
		 * Add a set of operations to the intent data being built.
		 * @param operations a set of operations
		 */
		@SuppressWarnings("unchecked")
		public <T extends IntentBuilder> T addOperations(Collection<ContentProviderOperation> operations) {
			if (operations == null || operations.isEmpty())
				return (T)this;

			// Operations accumulate in the intent itself; each call rereads, appends and stores
			// the whole list again.
			ArrayList<ContentProviderOperation> ops =
				this.getIntent().getParcelableArrayListExtra(EXTRA_OPERATIONS);
			if (ops == null)
				ops = new ArrayList<ContentProviderOperation>();
			ops.addAll(operations);

			this.getIntent().putParcelableArrayListExtra(EXTRA_OPERATIONS, ops);

			return (T)this;
		}

		/**
		 * Clears any previous operations that have been added, and add new ones to
		 * the intent data being built.
		 * @param operations one or more operations
		 */
		@SuppressWarnings("unchecked")
		public <T extends IntentBuilder> T setOperations(ContentProviderOperation... operations) {
			// Removing first makes an empty or null argument clear the list, which then fails
			// build() for lack of operations.
			this.getIntent().removeExtra(EXTRA_OPERATIONS);
			return this.addOperations(operations);
		}

		/**
		 * Clears any previous operations that have been added, and add new ones to
		 * the intent data being built.
		 * @param operations a set of operations
		 */
		@SuppressWarnings("unchecked")
		public <T extends IntentBuilder> T setOperations(Collection<ContentProviderOperation> operations) {
			this.getIntent().removeExtra(EXTRA_OPERATIONS);
			return this.addOperations(operations);
		}

		/**
		 * Sets the URI to apply the bulk insertion.
		 */
		@SuppressWarnings("unchecked")
		public <T extends IntentBuilder> T setUri(Uri uri) {
			this.getIntent().putExtra(EXTRA_URI, uri);
			return (T)this;
		}

		/**
		 * Adds one or more {@link ContentValues} to the intent data being built. These 
		 * will be later used in {@link android.content.ContentResolver#bulkInsert(Uri, ContentValues[])}.
		 */
		@SuppressWarnings("unchecked")
		public <T extends IntentBuilder> T addValues(ContentValues... values) {
			if (values == null || values.length == 0)
				return (T)this;

			ArrayList<ContentValues> cvs =
				new ArrayList<ContentValues>();
			Collections.addAll(cvs, values);
			return this.addValues(cvs);
		}

		/**
		 * Add a set of {@link ContentValues} to the intent data being built.
		 */
		@SuppressWarnings("unchecked")
		public <T extends IntentBuilder> T addValues(Collection<ContentValues> values) {
			// Empty input is ignored, so existing values stay.
			if (values == null || values.isEmpty())
				return (T)this;

			ArrayList<ContentValues> cvs =
				this.getIntent().getParcelableArrayListExtra(EXTRA_CONTENT_VALUES);
			if (cvs == null)
				cvs = new ArrayList<ContentValues>();
			cvs.addAll(values);

			this.getIntent().putParcelableArrayListExtra(EXTRA_CONTENT_VALUES, cvs);

			return (T)this;
		}

		/**
		 * Clears any previous values that have been added, and add new ones to
		 * the intent data being built.
		 */
		@SuppressWarnings("unchecked")
		public <T extends IntentBuilder> T setValues(ContentValues... values) {
			// An empty argument leaves no values, and build() then reports the missing extra for a
			// bulk insert.
			this.getIntent().removeExtra(EXTRA_CONTENT_VALUES);
			return this.addValues(values);
		}

		/**
		 * Clears any previous values that have been added, and add new ones to
		 * the intent data being built.
		 */
		@SuppressWarnings("unchecked")
		public <T extends IntentBuilder> T setValues(Collection<ContentValues> values) {
			this.getIntent().removeExtra(EXTRA_CONTENT_VALUES);
			return this.addValues(values);
		}

		/**
		 * Sets a {@link ResultReceiver} to receive the operations results.
		 */
		@SuppressWarnings("unchecked")
		public <T extends IntentBuilder> T setResultReceiver(ResultReceiver rr) {
			this.getIntent().putExtra(EXTRA_RESULT_RECEIVER, rr);
			return (T)this;
		}

		/**
		 * Sets a {@link PendingIntent} to receive the operations results.
		 * @param pi the pending intent to receive the results.
		 */
		@SuppressWarnings("unchecked")
		public <T extends IntentBuilder> T setPendingIntentResult(PendingIntent pi) {
			this.getIntent().putExtra(EXTRA_PENDING_INTENT_RESULT, pi);
			return (T)this;
		}

		/**
		 * Adds one or more {@link Uri}s to be notified.
		 */
		@SuppressWarnings("unchecked")
		public <T extends IntentBuilder> T addNotificationUris(Uri... uris) {
			// Unlike the operation and value adders, there is no null or empty check, so passing
			// null uris throws.
			ArrayList<Uri> uriList = getIntent().getParcelableArrayListExtra(EXTRA_NOTIFICATION_URIS);
			if (uriList == null)
				uriList = new ArrayList<Uri>();
			Collections.addAll(uriList, uris);

			this.getIntent().putParcelableArrayListExtra(EXTRA_NOTIFICATION_URIS, uriList);

			return (T)this;
		}

		/**
		 * Add a set of {@link Uri}s to be notified.
		 */
		@SuppressWarnings("unchecked")
		public <T extends IntentBuilder> T addNotificationUris(Collection<Uri> uris) {
			ArrayList<Uri> uriList = getIntent().getParcelableArrayListExtra(EXTRA_NOTIFICATION_URIS);
			if (uriList == null)
				uriList = new ArrayList<Uri>();
			// A null collection throws here instead of being ignored.
			uriList.addAll(uris);

			this.getIntent().putParcelableArrayListExtra(EXTRA_NOTIFICATION_URIS, uriList);

			return (T)this;
		}

	}

}
