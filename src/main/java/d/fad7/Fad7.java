/*
 * Builds and drives a configurable dialog fragment whose whole setup lives in its arguments
 * Bundle. Fluent setters store titles, buttons, item lists, flags and listener Messages under
 * namespaced keys, and push the change into the dialog at once when one already exists.
 * onCreateDialog reads those keys to build either a plain Dialog or an AlertDialog, optionally
 * with a toolbar title, list items and a custom view from onCreateView. Lifecycle callbacks and
 * clicks become android.os.Message objects, and sendMsg hands them to each Fad7Handler whose id
 * was registered in the arguments. Those handlers are searched for among this fragment, its
 * activity and the fragments of the reachable fragment managers. Most setters must run before the
 * dialog is built, because items, toolbar and size flags are read only in onCreateDialog.
 */
package d.fad7;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.os.Parcelable;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import d.fad7.utils.Themes;
import d.gi3.Gi3;
import d.res.intents.Bundles;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Unlike a plain DialogFragment, lifecycle events are not only overridable but also reported
 * outward. Each onXxx override calls super first and then sends the Message stored under the
 * matching EXTRA_ON_*_LISTENER key, so handlers observe the state after the framework has
 * processed the event.
 */
public class Fad7 extends DialogFragment {

    /**
     * Prefix joined to every extra key so these keys cannot collide with other extras in the same
     * Bundle or Intent.
     */
    private static final String ID = "959133b1-5dc1aca4-b9dabd6c-9ac9a1d3";

    protected static final String MSG_ERROR_INVALID_MESSENGER_PROVIDER = "Invalid messenger provider";

    /**
     * Log tag used by every Log call in this class.
     */
    private static String tag() {
        return "FAD7::0.7.0";
    }

    ///////////////////////////////////////////////////////////////////

    public static final int MSG_FIRST_USER = 0;
    /**
     * Built-in event codes are negative, so caller-defined codes can start at MSG_FIRST_USER (0)
     * and count upward without clashing. In this class they reach handlers only through the int
     * sendMsg overloads: button clicks with no stored listener and toolbar menu clicks. Lifecycle
     * events go through stored listener Messages instead.
     */
    public static final int MSG_NEGATIVE_BUTTON_CLICKED = -1;
    public static final int MSG_NEUTRAL_BUTTON_CLICKED = -2;
    public static final int MSG_POSITIVE_BUTTON_CLICKED = -3;
    public static final int MSG_TOOLBAR_MENU_ITEM_CLICKED = -4;
    public static final int MSG_ON_ACTIVITY_CREATED = -5;
    public static final int MSG_ON_ATTACH = -6;
    public static final int MSG_ON_CANCEL = -7;
    public static final int MSG_ON_CONFIGURATION_CHANGED = -8;
    public static final int MSG_ON_CREATE_DIALOG = -9;
    public static final int MSG_ON_CREATE = -10;
    public static final int MSG_ON_DESTROY = -11;
    public static final int MSG_ON_DETACH = -12;
    public static final int MSG_ON_DISMISS = -13;
    public static final int MSG_ON_PAUSE = -14;
    public static final int MSG_ON_RESUME = -15;
    public static final int MSG_ON_START = -16;
    public static final int MSG_ON_STOP = -17;
    public static final int MSG_ON_ITEMS_CLICK_LISTENER = -18;
    public static final int MSG_ON_MULTI_CHOICE_ITEMS_CLICK_LISTENER = -19;
    public static final int MSG_ON_SINGLE_CHOICE_ITEMS_CLICK_LISTENER = -20;

    ////////////////////////////////////////////////////////////////////

    public static final int INVALID_UID = -1;

    ///////////////////////////////////////////////////////////////////

    public static final String EXTRA_ICON                                            = ID + ".ICON"                                            ;
    /**
     * Every key is ID plus a suffix. Values stored under them are Integers (resource ids),
     * CharSequences, String arrays, booleans, serializable boolean arrays, or Messages. A Message
     * under a *_LISTENER key is a template that sendMsg(String) clones for each event.
     */
    public static final String EXTRA_ITEMS_CLICK_LISTENER                            = ID + ".ITEMS_CLICK_LISTENER"                            ;
    /**
     * Written by the plain-items click listener with the clicked index, so the last choice stays
     * readable from the arguments after the dialog closes.
     */
    public static final String EXTRA_ITEMS_CLICKED_ITEM_INDEX                        = ID + ".ITEMS_CLICKED_ITEM_INDEX"                        ;
    public static final String EXTRA_ITEMS                                           = ID + ".ITEMS"                                           ;
    public static final String EXTRA_MESSAGE                                         = ID + ".MESSAGE"                                         ;
    public static final String EXTRA_MULTI_CHOICE_ITEMS_CHECKED_ITEMS                = ID + ".MULTI_CHOICE_ITEMS_CHECKED_ITEMS"                ;
    public static final String EXTRA_MULTI_CHOICE_ITEMS_CLICK_LISTENER               = ID + ".MULTI_CHOICE_ITEMS_CLICK_LISTENER"               ;
    public static final String EXTRA_MULTI_CHOICE_ITEMS                              = ID + ".MULTI_CHOICE_ITEMS"                              ;
    public static final String EXTRA_NEGATIVE_BUTTON_CLICK_LISTENER                  = ID + ".NEGATIVE_BUTTON_CLICK_LISTENER"                  ;
    public static final String EXTRA_NEGATIVE_BUTTON_ENABLED                         = ID + ".NEGATIVE_BUTTON_ENABLED"                         ;
    public static final String EXTRA_NEGATIVE_BUTTON_TITLE                           = ID + ".NEGATIVE_BUTTON_TITLE"                           ;
    public static final String EXTRA_NEUTRAL_BUTTON_CLICK_LISTENER                   = ID + ".NEUTRAL_BUTTON_CLICK_LISTENER"                   ;
    public static final String EXTRA_NEUTRAL_BUTTON_ENABLED                          = ID + ".NEUTRAL_BUTTON_ENABLED"                          ;
    public static final String EXTRA_NEUTRAL_BUTTON_TITLE                            = ID + ".NEUTRAL_BUTTON_TITLE"                            ;
    public static final String EXTRA_ON_ACTIVITY_CREATED_LISTENER                    = ID + ".ON_ACTIVITY_CREATED_LISTENER"                    ;
    public static final String EXTRA_ON_ATTACH_LISTENER                              = ID + ".ON_ATTACH_LISTENER"                              ;
    public static final String EXTRA_ON_CANCEL_LISTENER                              = ID + ".ON_CANCEL_LISTENER"                              ;
    public static final String EXTRA_ON_CONFIGURATION_CHANGED_LISTENER               = ID + ".ON_CONFIGURATION_CHANGED_LISTENER"               ;
    public static final String EXTRA_ON_CREATE_DIALOG_LISTENER                       = ID + ".ON_CREATE_DIALOG_LISTENER"                       ;
    public static final String EXTRA_ON_CREATE_LISTENER                              = ID + ".ON_CREATE_LISTENER"                              ;
    public static final String EXTRA_ON_DESTROY_LISTENER                             = ID + ".ON_DESTROY_LISTENER"                             ;
    public static final String EXTRA_ON_DETACH_LISTENER                              = ID + ".ON_DETACH_LISTENER"                              ;
    public static final String EXTRA_ON_DISMISS_LISTENER                             = ID + ".ON_DISMISS_LISTENER"                             ;
    public static final String EXTRA_ON_PAUSE_LISTENER                               = ID + ".ON_PAUSE_LISTENER"                               ;
    public static final String EXTRA_ON_RESUME_LISTENER                              = ID + ".ON_RESUME_LISTENER"                              ;
    public static final String EXTRA_ON_START_LISTENER                               = ID + ".ON_START_LISTENER"                               ;
    public static final String EXTRA_ON_STOP_LISTENER                                = ID + ".ON_STOP_LISTENER"                                ;
    public static final String EXTRA_POSITIVE_BUTTON_CLICK_LISTENER                  = ID + ".POSITIVE_BUTTON_CLICK_LISTENER"                  ;
    public static final String EXTRA_POSITIVE_BUTTON_ENABLED                         = ID + ".POSITIVE_BUTTON_ENABLED"                         ;
    public static final String EXTRA_POSITIVE_BUTTON_TITLE                           = ID + ".POSITIVE_BUTTON_TITLE"                           ;
    /**
     * Rewritten on every single-choice click, so a dialog rebuilt from these arguments opens with
     * the last selected row checked.
     */
    public static final String EXTRA_SINGLE_CHOICE_ITEMS_CHECKED_ITEM                = ID + ".SINGLE_CHOICE_ITEMS_CHECKED_ITEM"                ;
    public static final String EXTRA_SINGLE_CHOICE_ITEMS_CLICK_LISTENER               = ID + ".SINGLE_CHOICE_ITEMS_CLICK_LISTENER"               ;
    public static final String EXTRA_SINGLE_CHOICE_ITEMS                             = ID + ".SINGLE_CHOICE_ITEMS"                             ;
    /**
     * Opaque string handed to every handler call next to the message, letting one handler tell
     * apart several dialogs that share its id.
     */
    public static final String EXTRA_TASK_ID                                         = ID + ".TASK_ID"                                         ;
    public static final String EXTRA_TITLE                                           = ID + ".TITLE"                                           ;
    public static final String EXTRA_TOOLBAR_LAYOUT                                  = ID + ".TOOLBAR_LAYOUT"                                  ;
    public static final String EXTRA_TOOLBAR_MENU                                    = ID + ".TOOLBAR_MENU"                                    ;
    /**
     * Assigned lazily by generateNewUidIfNotExists and used to build the fragment-manager tag in
     * show.
     */
    public static final String EXTRA_UID                                             = ID + ".UID"                                             ;
    /**
     * Set once the stored enabled flags have been applied to the buttons. Because it lives in the
     * arguments, the flags are applied at most once for this arguments Bundle.
     */
    public static final String EXTRA_UPDATED_INITIAL_BUTTONS_STATES                  = ID + ".UPDATED_INITIAL_BUTTONS_STATES"                  ;
    public static final String EXTRA_USE_ACTION_BAR_STYLE_FOR_TOOLBAR                = ID + ".USE_ACTION_BAR_STYLE_FOR_TOOLBAR"                ;
    /**
     * Read both when the dialog is created and on configuration changes; see
     * adjustDialogSizeForLargeScreens for the size math.
     */
    public static final String EXTRA_USE_FIXED_DIALOG_SIZE_FOR_LARGE_SCREENS         = ID + ".USE_FIXED_DIALOG_SIZE_FOR_LARGE_SCREENS"         ;
    public static final String EXTRA_USE_TOOLBAR_FOR_TITLE                           = ID + ".USE_TOOLBAR_FOR_TITLE"                           ;

    ///////////////////////////////////////////////////////////////////

    public static final int EXTRA_ICON_APP_ICON = -1;

    ///////////////////////////////////////////////////////////////////

    private static final String EXTRA_FAD7_HANDLER_IDS = ID + ".FAD7_HANDLER_IDS";

    ///////////////////////////////////////////////////////////////////

    private static final String CLASSNAME = Fad7.class.getName();

    /**
     * Holds inflaters that onCreateDialog is currently using to build an AlertDialog's custom
     * view. A subclass's onCreateView can pass its inflater to isUsedForAlertDialog to learn
     * whether it is inflating for the dialog body rather than for a normal fragment view. Entries
     * are added just before onCreateView and removed in a finally block, so the list holds only
     * inflaters in active use. The list is static and therefore shared by every instance.
     */
    private static final List<LayoutInflater> LAYOUT_INFLATERS_FOR_ALERT_DIALOG = new ArrayList<>();

    /**
     * Returns true only between the add in newLayoutInflaterForBuildingAlertDialog and the
     * matching remove in onCreateDialog.
     */
    protected static final boolean isUsedForAlertDialog(LayoutInflater layoutInflater) {
        return LAYOUT_INFLATERS_FOR_ALERT_DIALOG.contains(layoutInflater);
    }

    /**
     * The inflater is created from the builder's context, so views inflated through it take on the
     * dialog theme chosen by getThemeForDialogBuilder.
     */
    private static final LayoutInflater newLayoutInflaterForBuildingAlertDialog(Context context) {
        final LayoutInflater li = LayoutInflater.from(context);
        LAYOUT_INFLATERS_FOR_ALERT_DIALOG.add(li);
        return li;
    }

    private static final void removeLayoutInflaterForBuildingAlertDialog(LayoutInflater layoutInflater) {
        LAYOUT_INFLATERS_FOR_ALERT_DIALOG.remove(layoutInflater);
    }

    ///////////////////////////////////////////////////////////////////

    /**
     * public
     * <p>
     * Screen sizes
     */
    public enum ScreenSize {

        /**
         * Small-size screen
         * */
        SMALL(1F, 1F, 1F, 1F),

        /**
         * Normal-size screen
         * */
        NORMAL(1F, 1F, 1F, 1F),

        /**
         * Large-size screen
         * */
        LARGE(0.6F, 0.9F, 0.6F, 0.9F),

        /**
         * Extra-large-size screen
         * */
        XLARGE(0.6F, 0.9F, 0.5F, 0.7F),

        /**
         * Undefined screen
         * */
        UNDEFINED(1F, 1F, 1F, 1F);

        /**
         * public
         * <p>
         * Use it when dialog height is <em>greater</em> than dialog width.
         */
        public final float fixedHeightMajor;

        /**
         * public
         * <p>
         * Use it when dialog height is <em>less</em> than dialog width.
         */
        public final float fixedHeightMinor;

        /**
         * public
         * <p>
         * Use it when dialog width is <em>greater</em> than dialog height.
         */
        public final float fixedWidthMajor;

        /**
         * public
         * <p>
         * Use it when dialog width is <em>less</em> than dialog height.
         */
        public final float fixedWidthMinor;

        /**
         * The four factors are fractions of the display width or height used by
         * adjustDialogSizeForLargeScreens. That method resizes only for LARGE and XLARGE, so the
         * 1F values of the other sizes are never applied by it. Example: XLARGE in landscape takes
         * fixedWidthMajor 0.5 of the width and fixedHeightMinor 0.7 of the height.
         */
        private ScreenSize(float fixedHeightMajor, float fixedHeightMinor, float fixedWidthMajor, float fixedWidthMinor) {
            this.fixedHeightMajor = fixedHeightMajor;
            this.fixedHeightMinor = fixedHeightMinor;
            this.fixedWidthMajor = fixedWidthMajor;
            this.fixedWidthMinor = fixedWidthMinor;
        }

        /**
         * public
         * <p>
         * Gets current ScreenSize.
         *
         * @param context Any valid {@link Context}.
         *
         * @return Returns current ScreenSize, UNDEFINED in worst case.
         */
        public static ScreenSize getCurrent(Context context) {
            // Masking with SCREENLAYOUT_SIZE_MASK keeps only the size bits, so the other flags
            // packed into screenLayout cannot spoil the match. A size value outside the four known
            // constants, including the undefined one, falls to the default branch.
            switch (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) {
                case Configuration.SCREENLAYOUT_SIZE_SMALL:
                    return SMALL;

                case Configuration.SCREENLAYOUT_SIZE_NORMAL:
                    return NORMAL;

                case Configuration.SCREENLAYOUT_SIZE_LARGE:
                    return LARGE;

                case Configuration.SCREENLAYOUT_SIZE_XLARGE:
                    return XLARGE;

                default:
                    return UNDEFINED;
            }
        }

        /**
         * public
         * <p>
         * Helper method to know if screen may be called as <code>LARGE screen</code>
         * @param context Any valid {@link Context}.
         * @return Returns <code>true</code> if screen is {@link #LARGE} or {@link #XLARGE}. Returns <code>false</code> otherwise.
         */
        public static boolean isLargeScreen(Context context) {
            // Uses the same classification that adjustDialogSizeForLargeScreens uses to decide
            // whether to resize.
            switch (getCurrent(context)) {
                case LARGE:
                case XLARGE:
                    return true;

                default:
                    return false;
            }
        }
    }

    ///////////////////////////////////////////////////////////////////

    protected static Bundle getSettings(Activity activity, Object id) {
        // Settings are stored as a parcelable extra on the activity's Intent, under the prefix, a
        // dot and id.toString(). A later lookup with an id whose toString matches therefore finds
        // the same entry while the activity keeps that Intent. The call returns null when nothing
        // is stored, and it needs a non-null activity.
        return activity.getIntent().getParcelableExtra(INTERNAL_PREFIX_EXTRA_SETTINGS+"."+id.toString());
    }

    /**
     * The prefix combines a fixed string with ID, keeping settings keys apart from the EXTRA_*
     * keys.
     */
    protected final static String INTERNAL_PREFIX_EXTRA_SETTINGS = "06a04e4f-348c1179-d98b93f3-01244f60"+"."+ID+".SETTINGS";

    protected static void setSettings(Activity activity, Bundle settings, Object id) {
        // Storing under an existing id replaces the Bundle kept there.
        activity.getIntent().putExtra(INTERNAL_PREFIX_EXTRA_SETTINGS+"."+id.toString(), settings);
    }

    /**
     * getAndIncrement hands out 0, 1, 2 and so on across all instances in the process, and never
     * gives the same value twice to concurrent callers. The counter restarts at 0 in a new
     * process. UIDs already saved in arguments keep their old values.
     */
    protected static final int newUid() {
        return UID.getAndIncrement();
    }

    private static final AtomicInteger UID = new AtomicInteger(0);

    ///////////////////////////////////////////////////////////////////

    private Toolbar toolbar;

    private Dialog dialog;

    /**
     * The constructor installs an empty Bundle, which lets every setter call getArguments()
     * without a null check. setArguments is final, so subclasses cannot replace this mechanism.
     */
    public Fad7() {
        setArguments(new Bundle());
    }

    @Override
    public final void setArguments(Bundle args) {
        super.setArguments(args);
    }

    ///////////////////////////////////////////////////////////////////

    public static final void addFad7HandlerIdsToArgs(Bundle args, String... ids) {
        // Merges the ids into a HashSet kept as a Serializable under a private key, creating the
        // set on first use. Duplicates collapse, and the set is put back so a newly created one is
        // stored. Example: adding "a","b" and then "b","c" leaves {a,b,c}. Only ids are stored,
        // never handler references, so the matching objects are found again after recreation.
        HashSet<String> set = (HashSet<String>) args.getSerializable(EXTRA_FAD7_HANDLER_IDS);
        if (set == null) {
            set = new HashSet<>();
        }
        Collections.addAll(set, ids);
        args.putSerializable(EXTRA_FAD7_HANDLER_IDS, set);
    }

    /**
     * A null array is only logged. Otherwise each handler contributes its fad7HandlerId(), and the
     * ids are registered through addFad7HandlerIdsToArgs.
     */
    public static final void addFad7HandlersToArgs(Bundle args, Fad7Handler... handlers) {
        if (handlers == null) {
            Log.e(tag(), ID + "::addFad7HandlersToArgs() -> handlers=null");
            return;
        }
        final String[] ids = new String[handlers.length];
        for (int k = 0; k < handlers.length; ++k) {
            final Fad7Handler h = handlers[k];
            ids[k] = h.fad7HandlerId();
        }
        addFad7HandlerIdsToArgs(args, ids);
    }

    @SuppressWarnings("unchecked")
    public final <T extends Fad7> T addFad7HandlerIds(String... ids) {
        addFad7HandlerIdsToArgs(getArguments(), ids);
        return (T) this;
    }

    @SuppressWarnings("unchecked")
    public final <T extends Fad7> T addFad7Handlers(Fad7Handler... handlers) {
        addFad7HandlersToArgs(getArguments(), handlers);
        return (T) this;
    }

    ///////////////////////////////////////////////////////////////////

    public int getUid() {
        // Returns INVALID_UID (-1) until generateNewUidIfNotExists has run, which happens the
        // first time the fragment is shown.
        return getArguments().getInt(EXTRA_UID, INVALID_UID);
    }

    /**
     * A UID is assigned only if none exists, so repeated show calls, or a fragment restored with
     * its arguments, keep the same tag.
     */
    protected void generateNewUidIfNotExists() {
        if (!getArguments().containsKey(EXTRA_UID)) {
            getArguments().putInt(EXTRA_UID, newUid());
        }
    }

    ///////////////////////////////////////////////////////////////////

    @SuppressWarnings("unchecked")
    public final <T extends Fad7> T setTaskId(String taskId) {
        // A null taskId stores a null value, and getTaskId then returns null.
        getArguments().putString(EXTRA_TASK_ID, taskId);
        return (T) this;
    }

    public final String getTaskId() {
        return getArguments().getString(EXTRA_TASK_ID);
    }

    ///////////////////////////////////////////////////////////////////

    // settings bundle kept in the activity's intent, keyed by getSettingsId()
    protected Bundle getSettings() {

        // The default getSettingsId returns null, which turns settings off entirely.
        final Object id = getSettingsId();
        if (id==null) {
            return null;
        }

        // Needs an attached fragment, because getActivity() is dereferenced inside the static
        // helper.
        Bundle b = getSettings(getActivity(), id);

        // On first access an empty Bundle is created and stored at once, so the caller can fill it
        // and the next call can look it up under the same id.
        if (b==null) {
            // create new
            b = new Bundle();
            setSettings(getActivity(), b, id);
        }

        return b;
    }

    @SuppressWarnings("unchecked")
    protected <T extends Fad7> T saveSettings(Bundle settings) {

        // Without a settings id this call stores nothing and only returns this for chaining.
        final Object id = getSettingsId();
        if (id==null) {
            return (T) this;
        }

        setSettings(getActivity(), settings, id);
        return (T) this;
    }

    /**
     * Subclasses return a non-null id to enable getSettings and saveSettings. Its toString()
     * becomes part of the Intent extra key.
     */
    protected Object getSettingsId() {
        return null;
    }

    ///////////////////////////////////////////////////////////////////

    @SuppressWarnings("unchecked")
    public <T extends Fad7> T setIcon(int iconRes) {
        // 0 removes the key, EXTRA_ICON_APP_ICON (-1) means the application's own icon, and any
        // other value is treated as a drawable resource id. The icon is applied immediately when
        // an AlertDialog already exists.
        if (iconRes != 0) {
            getArguments().putInt(EXTRA_ICON, iconRes);
        } else {
            getArguments().remove(EXTRA_ICON);
        }
        return updateIcon();
    }

    @SuppressWarnings("unchecked")
    protected <T extends Fad7> T updateIcon() {
        // Only an AlertDialog can show an icon, so a plain Dialog, or no dialog yet, leaves the
        // stored value for onCreateDialog to apply later.
        if (!(dialog instanceof AlertDialog)) {
            return (T) this;
        }

        // With a toolbar title the icon becomes the toolbar's navigation icon. Otherwise it goes
        // to the AlertDialog's title area.
        final int iconRes = getArguments().getInt(EXTRA_ICON, 0);
        switch (iconRes) {
            case EXTRA_ICON_APP_ICON: {
                // The application icon is loaded through the PackageManager on every call; nothing
                // is cached.
                final Drawable appIcon = getContext().getApplicationInfo().loadIcon(getContext().getPackageManager());
                if (toolbar!=null) {
                    toolbar.setNavigationIcon(appIcon);
                } else {
                    ((AlertDialog) dialog).setIcon(appIcon);
                }
            }
            break;

            // A missing icon key reads as 0, which changes nothing; an icon already showing is not
            // cleared.
            case 0:
                break;

            default:
                if (toolbar!=null) {
                    toolbar.setNavigationIcon(iconRes);
                } else {
                    ((AlertDialog) dialog).setIcon(iconRes);
                }
                break;
        }
        return (T) this;
    }

    ///////////////////////////////////////////////////////////////////

    @SuppressWarnings("unchecked")
    public <T extends Fad7> T setTitle(int titleRes) {
        // A titleRes of 0 removes the title key. updateTitle then leaves the current dialog title
        // as it is.
        if (titleRes != 0) {
            getArguments().putInt(EXTRA_TITLE, titleRes);
        } else {
            getArguments().remove(EXTRA_TITLE);
        }
        return updateTitle();
    }

    @SuppressWarnings("unchecked")
    public <T extends Fad7> T setTitle(CharSequence title) {
        // A null title removes the key instead of storing null, so an existing dialog keeps its
        // old title.
        if (title != null) {
            getArguments().putCharSequence(EXTRA_TITLE, title);
        } else {
            getArguments().remove(EXTRA_TITLE);
        }
        return updateTitle();
    }

    @SuppressWarnings("unchecked")
    protected <T extends Fad7> T updateTitle() {
        // Unlike the other update methods, this one works for plain dialogs as well, since it only
        // needs dialog to be non-null. A stored Integer is passed as a resource id through the int
        // overloads. A CharSequence goes through the CharSequence overloads. A value of any other
        // type is ignored.
        if (dialog != null && getArguments().containsKey(EXTRA_TITLE)) {
            final Object obj = getArguments().get(EXTRA_TITLE);
            if (obj!=null && !(obj instanceof CharSequence)) {
                if (obj instanceof Integer) {
                    // The toolbar takes precedence when inflateToolbar has run, because the Dialog
                    // title is then hidden behind the custom title view.
                    if (toolbar!=null) {
                        toolbar.setTitle((int) obj);
                    } else {
                        dialog.setTitle((int) obj);
                    }
                }
            } else {
                if (toolbar!=null) {
                    toolbar.setTitle((CharSequence) obj);
                } else {
                    dialog.setTitle((CharSequence) obj);
                }
            }
        }
        return (T) this;
    }

    @SuppressWarnings("unchecked")
    public <T extends Fad7> T setUseToolbarForTitle(boolean b) {
        // false removes the key, so the default false applies. The flag is read only in
        // onCreateDialog. It is also one of ALERT_DIALOG_EXTRAS, so setting it makes
        // onCreateDialog build an AlertDialog.
        if (b) {
            getArguments().putBoolean(EXTRA_USE_TOOLBAR_FOR_TITLE, b);
        } else {
            getArguments().remove(EXTRA_USE_TOOLBAR_FOR_TITLE);
        }
        return (T) this;
    }

    public <T extends Fad7> T setUseToolbarForTitle() {
        return setUseToolbarForTitle(true);
    }

    @SuppressWarnings("unchecked")
    public <T extends Fad7> T setUseActionBarStyleForToolbar(boolean b) {
        // Read only by inflateToolbar and passed on to Themes.inflateToolbar. false removes the
        // key.
        if (b) {
            getArguments().putBoolean(EXTRA_USE_ACTION_BAR_STYLE_FOR_TOOLBAR, b);
        } else {
            getArguments().remove(EXTRA_USE_ACTION_BAR_STYLE_FOR_TOOLBAR);
        }
        return (T) this;
    }

    public <T extends Fad7> T setUseActionBarStyleForToolbar() {
        return setUseActionBarStyleForToolbar(true);
    }

    public <T extends Fad7> T setUseToolbarAsActionBar(boolean b) {
        // Sets both toolbar flags to the same value in one chained call.
        return setUseToolbarForTitle(b).setUseActionBarStyleForToolbar(b);
    }

    public <T extends Fad7> T setUseToolbarAsActionBar() {
        return setUseToolbarAsActionBar(true);
    }

    @SuppressWarnings("unchecked")
    public <T extends Fad7> T setToolbarLayout(int layoutRes) {
        // The layout resource is read by inflateToolbar, which falls back to its built-in toolbar
        // layout when the key is absent or 0.
        if (layoutRes != 0) {
            getArguments().putInt(EXTRA_TOOLBAR_LAYOUT, layoutRes);
        } else {
            getArguments().remove(EXTRA_TOOLBAR_LAYOUT);
        }
        return (T) this;
    }

    @SuppressWarnings("unchecked")
    public <T extends Fad7> T setToolbarMenu(int menuRes) {
        // A non-zero menu resource is inflated into the toolbar, whose item clicks are reported as
        // MSG_TOOLBAR_MENU_ITEM_CLICKED.
        if (menuRes != 0) {
            getArguments().putInt(EXTRA_TOOLBAR_MENU, menuRes);
        } else {
            getArguments().remove(EXTRA_TOOLBAR_MENU);
        }
        return (T) this;
    }

    ///////////////////////////////////////////////////////////////////

    @SuppressWarnings("unchecked")
    public <T extends Fad7> T setMessage(int messageRes) {
        // 0 removes the key, which also stops the message from counting toward the AlertDialog
        // decision in onCreateDialog.
        if (messageRes != 0) {
            getArguments().putInt(EXTRA_MESSAGE, messageRes);
        } else {
            getArguments().remove(EXTRA_MESSAGE);
        }
        return updateMessage();
    }

    @SuppressWarnings("unchecked")
    public <T extends Fad7> T setMessage(CharSequence message) {
        // Unlike the int overload, a null message is stored as a present key. updateMessage then
        // passes null to setMessage.
        getArguments().putCharSequence(EXTRA_MESSAGE, message);
        return updateMessage();
    }

    @SuppressWarnings("unchecked")
    protected <T extends Fad7> T updateMessage() {
        // A resource id is resolved with getString, so a dialog must be attached for an Integer
        // value. Plain dialogs never show a message.
        if (dialog instanceof AlertDialog && getArguments().containsKey(EXTRA_MESSAGE)) {
            final Object obj = getArguments().get(EXTRA_MESSAGE);
            final CharSequence message = obj instanceof Integer ? getString((int) obj) : (CharSequence) obj;
            ((AlertDialog) dialog).setMessage(message);
        }
        return (T) this;
    }

    ///////////////////////////////////////////////////////////////////

    /**
     * @see AlertDialog.Builder#setSingleChoiceItems(int, int, android.content.DialogInterface.OnClickListener)
     */
    @SuppressWarnings("unchecked")
    public <T extends Fad7> T setSingleChoiceItems(int itemsRes, int checkedItem, Message listener) {
        // Stores the array resource, the initially checked index and the listener template
        // together; 0 clears all three. Items are read only in onCreateDialog. Each click sends
        // the listener with arg1 set to the clicked index. A null listener is stored as null, and
        // clicks are then only recorded, not reported.
        if (itemsRes!=0) {
            getArguments().putInt(EXTRA_SINGLE_CHOICE_ITEMS, itemsRes);
            getArguments().putInt(EXTRA_SINGLE_CHOICE_ITEMS_CHECKED_ITEM, checkedItem);
            getArguments().putParcelable(EXTRA_SINGLE_CHOICE_ITEMS_CLICK_LISTENER, listener);
        } else {
            removeExtras(EXTRA_SINGLE_CHOICE_ITEMS, EXTRA_SINGLE_CHOICE_ITEMS_CHECKED_ITEM, EXTRA_SINGLE_CHOICE_ITEMS_CLICK_LISTENER);
        }
        return (T) this;
    }

    /**
     * @see AlertDialog.Builder#setSingleChoiceItems(String[], int, android.content.DialogInterface.OnClickListener)
     */
    @SuppressWarnings("unchecked")
    public <T extends Fad7> T setSingleChoiceItems(String[] items, int checkedItem, Message listener) {
        // A null or empty array clears the three keys instead of storing an empty list.
        if (items!=null && items.length>0) {
            getArguments().putStringArray(EXTRA_SINGLE_CHOICE_ITEMS, items);
            getArguments().putInt(EXTRA_SINGLE_CHOICE_ITEMS_CHECKED_ITEM, checkedItem);
            getArguments().putParcelable(EXTRA_SINGLE_CHOICE_ITEMS_CLICK_LISTENER, listener);
        } else {
            removeExtras(EXTRA_SINGLE_CHOICE_ITEMS, EXTRA_SINGLE_CHOICE_ITEMS_CHECKED_ITEM, EXTRA_SINGLE_CHOICE_ITEMS_CLICK_LISTENER);
        }
        return (T) this;
    }

    /**
     * @see AlertDialog.Builder#setItems(int, android.content.DialogInterface.OnClickListener)
     */
    @SuppressWarnings("unchecked")
    public <T extends Fad7> T setItems(int itemsRes, Message listener) {
        // Each click records the index under EXTRA_ITEMS_CLICKED_ITEM_INDEX and sends the listener
        // with arg1 set to that index.
        if (itemsRes!=0) {
            getArguments().putInt(EXTRA_ITEMS, itemsRes);
            getArguments().putParcelable(EXTRA_ITEMS_CLICK_LISTENER, listener);
        } else {
            removeExtras(EXTRA_ITEMS, EXTRA_ITEMS_CLICK_LISTENER);
        }
        return (T) this;
    }

    /**
     * @see AlertDialog.Builder#setItems(CharSequence[], android.content.DialogInterface.OnClickListener)
     */
    @SuppressWarnings("unchecked")
    public <T extends Fad7> T setItems(String[] items, Message listener) {
        // A null or empty array clears both keys.
        if (items!=null && items.length>0) {
            getArguments().putStringArray(EXTRA_ITEMS, items);
            getArguments().putParcelable(EXTRA_ITEMS_CLICK_LISTENER, listener);
        } else {
            removeExtras(EXTRA_ITEMS, EXTRA_ITEMS_CLICK_LISTENER);
        }
        return (T) this;
    }

    /**
     * @see AlertDialog.Builder#setMultiChoiceItems(int, boolean[], android.content.DialogInterface.OnMultiChoiceClickListener)
     */
    @SuppressWarnings("unchecked")
    public <T extends Fad7> T setMultiChoiceItems(int itemsRes, boolean[] checkedItems, Message listener) {
        // checkedItems may be null: the builder then starts with nothing checked, and the click
        // listener creates the array on the first click.
        if (itemsRes!=0) {
            getArguments().putInt(EXTRA_MULTI_CHOICE_ITEMS, itemsRes);
            getArguments().putSerializable(EXTRA_MULTI_CHOICE_ITEMS_CHECKED_ITEMS, checkedItems);
            getArguments().putParcelable(EXTRA_MULTI_CHOICE_ITEMS_CLICK_LISTENER, listener);
        } else {
            removeExtras(EXTRA_MULTI_CHOICE_ITEMS, EXTRA_MULTI_CHOICE_ITEMS_CHECKED_ITEMS, EXTRA_MULTI_CHOICE_ITEMS_CLICK_LISTENER);
        }
        return (T) this;
    }

    /**
     * @see AlertDialog.Builder#setMultiChoiceItems(CharSequence[], boolean[], android.content.DialogInterface.OnMultiChoiceClickListener)
     */
    @SuppressWarnings("unchecked")
    public <T extends Fad7> T setMultiChoiceItems(String[] items, boolean[] checkedItems, Message listener) {
        // A null or empty items array clears all three keys.
        if (items!=null && items.length>0) {
            getArguments().putStringArray(EXTRA_MULTI_CHOICE_ITEMS, items);
            getArguments().putSerializable(EXTRA_MULTI_CHOICE_ITEMS_CHECKED_ITEMS, checkedItems);
            getArguments().putParcelable(EXTRA_MULTI_CHOICE_ITEMS_CLICK_LISTENER, listener);
        } else {
            removeExtras(EXTRA_MULTI_CHOICE_ITEMS, EXTRA_MULTI_CHOICE_ITEMS_CHECKED_ITEMS, EXTRA_MULTI_CHOICE_ITEMS_CLICK_LISTENER);
        }
        return (T) this;
    }

    ///////////////////////////////////////////////////////////////////

    public <T extends Fad7> T setNegativeButton(int titleRes) {
        // Without a listener, a click sends the built-in MSG_NEGATIVE_BUTTON_CLICKED code instead.
        return setNegativeButton(titleRes, null);
    }

    public <T extends Fad7> T setNegativeButton(int titleRes, Message listener) {
        return setNegativeButton(titleRes, true, listener);
    }

    @SuppressWarnings("unchecked")
    public <T extends Fad7> T setNegativeButton(int titleRes, boolean enabled, Message listener) {
        // titleRes 0 removes title, enabled flag and listener. updateNegativeButton then does
        // nothing, because it acts only when the title key is present.
        if (titleRes!=0) {
            getArguments().putInt(EXTRA_NEGATIVE_BUTTON_TITLE, titleRes);
            // The enabled flag is applied only once, by updateInitialButtonsState in onStart. The
            // update method below changes only title and listener.
            getArguments().putBoolean(EXTRA_NEGATIVE_BUTTON_ENABLED, enabled);
            if (listener!=null) {
                getArguments().putParcelable(EXTRA_NEGATIVE_BUTTON_CLICK_LISTENER, listener);
            } else {
                getArguments().remove(EXTRA_NEGATIVE_BUTTON_CLICK_LISTENER);
            }
        } else {
            removeExtras(EXTRA_NEGATIVE_BUTTON_TITLE, EXTRA_NEGATIVE_BUTTON_ENABLED, EXTRA_NEGATIVE_BUTTON_CLICK_LISTENER);
        }
        return updateNegativeButton();
    }

    public <T extends Fad7> T setNegativeButton(CharSequence title) {
        return setNegativeButton(title, null);
    }

    public <T extends Fad7> T setNegativeButton(CharSequence title, Message listener) {
        return setNegativeButton(title, true, listener);
    }

    /**
     * This overload always stores the title, even a null one, so the button stays configured.
     */
    @SuppressWarnings("unchecked")
    public <T extends Fad7> T setNegativeButton(CharSequence title, boolean enabled, Message listener) {
        getArguments().putCharSequence(EXTRA_NEGATIVE_BUTTON_TITLE, title);
        getArguments().putBoolean(EXTRA_NEGATIVE_BUTTON_ENABLED, enabled);
        if (listener!=null) {
            getArguments().putParcelable(EXTRA_NEGATIVE_BUTTON_CLICK_LISTENER, listener);
        } else {
            getArguments().remove(EXTRA_NEGATIVE_BUTTON_CLICK_LISTENER);
        }
        return updateNegativeButton();
    }

    @SuppressWarnings("unchecked")
    protected <T extends Fad7> T updateNegativeButton() {
        // setButton on an existing AlertDialog replaces the button's text and listener. That lets
        // the same method serve both onCreateDialog and later setter calls.
        if (dialog instanceof AlertDialog && getArguments().containsKey(EXTRA_NEGATIVE_BUTTON_TITLE)) {
            final Object obj = getArguments().get(EXTRA_NEGATIVE_BUTTON_TITLE);
            final CharSequence title = obj instanceof Integer ? getString((int) obj) : (CharSequence) obj;
            ((AlertDialog) dialog).setButton(AlertDialog.BUTTON_NEGATIVE, title, defineNegativeButtonClickListener());
        }
        return (T) this;
    }

    /**
     * The listener checks for a stored listener at click time, so one set after the button was
     * created is still used. A stored Message is cloned with arg1 and arg2 set to 0. Otherwise the
     * int code is sent.
     */
    private DialogInterface.OnClickListener defineNegativeButtonClickListener() {
        return new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                if (getArguments().containsKey(EXTRA_NEGATIVE_BUTTON_CLICK_LISTENER)) {
                    sendMsg(EXTRA_NEGATIVE_BUTTON_CLICK_LISTENER);
                } else {
                    sendMsg(MSG_NEGATIVE_BUTTON_CLICKED);
                }
            }
        };
    }

    ///////////////////////////////////////////////////////////////////

    public <T extends Fad7> T setNeutralButton(int titleRes) {
        // Mirrors setNegativeButton(int): with no listener, a click sends
        // MSG_NEUTRAL_BUTTON_CLICKED.
        return setNeutralButton(titleRes, null);
    }

    public <T extends Fad7> T setNeutralButton(int titleRes, Message listener) {
        return setNeutralButton(titleRes, true, listener);
    }

    @SuppressWarnings("unchecked")
    public <T extends Fad7> T setNeutralButton(int titleRes, boolean enabled, Message listener) {
        // titleRes 0 clears title, flag and listener. An existing dialog keeps its button, since
        // updateNeutralButton needs the title key.
        if (titleRes!=0) {
            getArguments().putInt(EXTRA_NEUTRAL_BUTTON_TITLE, titleRes);
            getArguments().putBoolean(EXTRA_NEUTRAL_BUTTON_ENABLED, enabled);
            if (listener!=null) {
                getArguments().putParcelable(EXTRA_NEUTRAL_BUTTON_CLICK_LISTENER, listener);
            } else {
                getArguments().remove(EXTRA_NEUTRAL_BUTTON_CLICK_LISTENER);
            }
        } else {
            removeExtras(EXTRA_NEUTRAL_BUTTON_TITLE, EXTRA_NEUTRAL_BUTTON_ENABLED, EXTRA_NEUTRAL_BUTTON_CLICK_LISTENER);
        }
        return updateNeutralButton();
    }

    public <T extends Fad7> T setNeutralButton(CharSequence title) {
        return setNeutralButton(title, null);
    }

    public <T extends Fad7> T setNeutralButton(CharSequence title, Message listener) {
        return setNeutralButton(title, true, listener);
    }

    @SuppressWarnings("unchecked")
    public <T extends Fad7> T setNeutralButton(CharSequence title, boolean enabled, Message listener) {
        // Stores the title even when null, so the neutral button stays configured.
        getArguments().putCharSequence(EXTRA_NEUTRAL_BUTTON_TITLE, title);
        getArguments().putBoolean(EXTRA_NEUTRAL_BUTTON_ENABLED, enabled);
        if (listener!=null) {
            getArguments().putParcelable(EXTRA_NEUTRAL_BUTTON_CLICK_LISTENER, listener);
        } else {
            getArguments().remove(EXTRA_NEUTRAL_BUTTON_CLICK_LISTENER);
        }
        return updateNeutralButton();
    }

    @SuppressWarnings("unchecked")
    protected <T extends Fad7> T updateNeutralButton() {
        // Same as updateNegativeButton, but for the BUTTON_NEUTRAL slot.
        if (dialog instanceof AlertDialog && getArguments().containsKey(EXTRA_NEUTRAL_BUTTON_TITLE)) {
            final Object obj = getArguments().get(EXTRA_NEUTRAL_BUTTON_TITLE);
            final CharSequence title = obj instanceof Integer ? getString((int) obj) : (CharSequence) obj;
            ((AlertDialog) dialog).setButton(AlertDialog.BUTTON_NEUTRAL, title, defineNeutralButtonClickListener());
        }
        return (T) this;
    }

    private DialogInterface.OnClickListener defineNeutralButtonClickListener() {
        return new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // The stored listener is looked up when the click happens, not when the button is
                // created.
                if (getArguments().containsKey(EXTRA_NEUTRAL_BUTTON_CLICK_LISTENER)) {
                    sendMsg(EXTRA_NEUTRAL_BUTTON_CLICK_LISTENER);
                } else {
                    sendMsg(MSG_NEUTRAL_BUTTON_CLICKED);
                }
            }
        };
    }

    ///////////////////////////////////////////////////////////////////

    public <T extends Fad7> T setPositiveButton(int titleRes) {
        // Mirrors the other buttons: with no listener, a click sends MSG_POSITIVE_BUTTON_CLICKED.
        return setPositiveButton(titleRes, null);
    }

    public <T extends Fad7> T setPositiveButton(int titleRes, Message listener) {
        return setPositiveButton(titleRes, true, listener);
    }

    @SuppressWarnings("unchecked")
    public <T extends Fad7> T setPositiveButton(int titleRes, boolean enabled, Message listener) {
        // titleRes 0 clears title, flag and listener for the positive button.
        if (titleRes!=0) {
            getArguments().putInt(EXTRA_POSITIVE_BUTTON_TITLE, titleRes);
            getArguments().putBoolean(EXTRA_POSITIVE_BUTTON_ENABLED, enabled);
            if (listener!=null) {
                getArguments().putParcelable(EXTRA_POSITIVE_BUTTON_CLICK_LISTENER, listener);
            } else {
                getArguments().remove(EXTRA_POSITIVE_BUTTON_CLICK_LISTENER);
            }
        } else {
            removeExtras(EXTRA_POSITIVE_BUTTON_TITLE, EXTRA_POSITIVE_BUTTON_ENABLED, EXTRA_POSITIVE_BUTTON_CLICK_LISTENER);
        }
        return updatePositiveButton();
    }

    public <T extends Fad7> T setPositiveButton(CharSequence title) {
        return setPositiveButton(title, null);
    }

    public <T extends Fad7> T setPositiveButton(CharSequence title, Message listener) {
        return setPositiveButton(title, true, listener);
    }

    @SuppressWarnings("unchecked")
    public <T extends Fad7> T setPositiveButton(CharSequence title, boolean enabled, Message listener) {
        // Stores the title even when null, so the positive button stays configured.
        getArguments().putCharSequence(EXTRA_POSITIVE_BUTTON_TITLE, title);
        getArguments().putBoolean(EXTRA_POSITIVE_BUTTON_ENABLED, enabled);
        if (listener!=null) {
            getArguments().putParcelable(EXTRA_POSITIVE_BUTTON_CLICK_LISTENER, listener);
        } else {
            getArguments().remove(EXTRA_POSITIVE_BUTTON_CLICK_LISTENER);
        }
        return updatePositiveButton();
    }

    @SuppressWarnings("unchecked")
    protected <T extends Fad7> T updatePositiveButton() {
        // The lambda keeps the Bundle fetched here and checks it at click time. A listener added
        // later to that Bundle is therefore honoured.
        final Bundle args = getArguments();
        if (dialog instanceof AlertDialog && args.containsKey(EXTRA_POSITIVE_BUTTON_TITLE)) {
            final Object obj = args.get(EXTRA_POSITIVE_BUTTON_TITLE);
            final CharSequence title = obj instanceof Integer ? getString((int) obj) : (CharSequence) obj;
            ((AlertDialog) dialog).setButton(AlertDialog.BUTTON_POSITIVE, title, (dialogInterface, i) -> {
                final boolean hasPositiveButtonClickListener = args.containsKey(EXTRA_POSITIVE_BUTTON_CLICK_LISTENER);
                // Logs whether a stored listener exists before dispatching.
                if (D.DEBUG) {
                    Log.d(tag(), ID + " -> positive button " + "clicked: " + EXTRA_POSITIVE_BUTTON_CLICK_LISTENER + ":" + hasPositiveButtonClickListener);
                }
                if (hasPositiveButtonClickListener) {
                    sendMsg(EXTRA_POSITIVE_BUTTON_CLICK_LISTENER);
                } else {
                    sendMsg(MSG_POSITIVE_BUTTON_CLICKED);
                }
            });
        }
        return (T) this;
    }

    ///////////////////////////////////////////////////////////////////

    public <T extends Fad7> T setCancellable(boolean b) {
        // Delegates to DialogFragment.setCancelable so the call can sit in a fluent chain.
        setCancelable(b);
        return (T) this;
    }

    ///////////////////////////////////////////////////////////////////

    public <T extends Fad7> T setOnConfigurationChangedListener(Message listener) {
        // Sent at the end of onConfigurationChanged, after any resize of the window.
        if (listener!=null) {
            getArguments().putParcelable(EXTRA_ON_CONFIGURATION_CHANGED_LISTENER, listener);
        } else {
            getArguments().remove(EXTRA_ON_CONFIGURATION_CHANGED_LISTENER);
        }
        return (T) this;
    }

    ///////////////////////////////////////////////////////////////////

    public <T extends Fad7> T setOnAttachListener(Message listener) {
        // Sent after super.onAttach, so the activity is already reachable when handlers are
        // searched for.
        if (listener!=null) {
            getArguments().putParcelable(EXTRA_ON_ATTACH_LISTENER, listener);
        } else {
            getArguments().remove(EXTRA_ON_ATTACH_LISTENER);
        }
        return (T) this;
    }

    ///////////////////////////////////////////////////////////////////

    public <T extends Fad7> T setOnDetachListener(Message listener) {
        // Sent after super.onDetach has returned.
        if (listener!=null) {
            getArguments().putParcelable(EXTRA_ON_DETACH_LISTENER, listener);
        } else {
            getArguments().remove(EXTRA_ON_DETACH_LISTENER);
        }
        return (T) this;
    }

    ///////////////////////////////////////////////////////////////////

    public <T extends Fad7> T setOnCreateListener(Message listener) {
        // Sent from onCreate after the broadcast receiver, if any, has been registered.
        if (listener!=null) {
            getArguments().putParcelable(EXTRA_ON_CREATE_LISTENER, listener);
        } else {
            getArguments().remove(EXTRA_ON_CREATE_LISTENER);
        }
        return (T) this;
    }

    ///////////////////////////////////////////////////////////////////

    public <T extends Fad7> T setOnCreateDialogListener(Message listener) {
        // Sent at the very start of onCreateDialog. Handlers are called synchronously, so settings
        // they change during that call still shape the dialog being built.
        if (listener!=null) {
            getArguments().putParcelable(EXTRA_ON_CREATE_DIALOG_LISTENER, listener);
        } else {
            getArguments().remove(EXTRA_ON_CREATE_DIALOG_LISTENER);
        }
        return (T) this;
    }

    ///////////////////////////////////////////////////////////////////

    public <T extends Fad7> T setOnActivityCreatedListener(Message listener) {
        // Sent after the orientation used for later resize decisions has been recorded.
        if (listener!=null) {
            getArguments().putParcelable(EXTRA_ON_ACTIVITY_CREATED_LISTENER, listener);
        } else {
            getArguments().remove(EXTRA_ON_ACTIVITY_CREATED_LISTENER);
        }
        return (T) this;
    }

    ///////////////////////////////////////////////////////////////////

    public <T extends Fad7> T setOnStartListener(Message listener) {
        // Sent from onStart before the stored button enabled states are applied.
        if (listener!=null) {
            getArguments().putParcelable(EXTRA_ON_START_LISTENER, listener);
        } else {
            getArguments().remove(EXTRA_ON_START_LISTENER);
        }
        return (T) this;
    }

    ///////////////////////////////////////////////////////////////////

    public <T extends Fad7> T setOnResumeListener(Message listener) {
        // Sent after super.onResume has returned.
        if (listener!=null) {
            getArguments().putParcelable(EXTRA_ON_RESUME_LISTENER, listener);
        } else {
            getArguments().remove(EXTRA_ON_RESUME_LISTENER);
        }
        return (T) this;
    }

    ///////////////////////////////////////////////////////////////////

    public <T extends Fad7> T setOnPauseListener(Message listener) {
        // Sent after super.onPause has returned.
        if (listener!=null) {
            getArguments().putParcelable(EXTRA_ON_PAUSE_LISTENER, listener);
        } else {
            getArguments().remove(EXTRA_ON_PAUSE_LISTENER);
        }
        return (T) this;
    }

    ///////////////////////////////////////////////////////////////////

    public <T extends Fad7> T setOnStopListener(Message listener) {
        // Sent after super.onStop has returned.
        if (listener!=null) {
            getArguments().putParcelable(EXTRA_ON_STOP_LISTENER, listener);
        } else {
            getArguments().remove(EXTRA_ON_STOP_LISTENER);
        }
        return (T) this;
    }

    ///////////////////////////////////////////////////////////////////

    public <T extends Fad7> T setOnDismissListener(Message listener) {
        // Sent after DialogFragment's own dismiss handling.
        if (listener!=null) {
            getArguments().putParcelable(EXTRA_ON_DISMISS_LISTENER, listener);
        } else {
            getArguments().remove(EXTRA_ON_DISMISS_LISTENER);
        }
        return (T) this;
    }

    ///////////////////////////////////////////////////////////////////

    public boolean onBackPressed() {
        // do nothing
        return false;
    }

    ///////////////////////////////////////////////////////////////////

    public <T extends Fad7> T setOnCancelListener(Message listener) {
        // Sent after DialogFragment's own cancel handling.
        if (listener!=null) {
            getArguments().putParcelable(EXTRA_ON_CANCEL_LISTENER, listener);
        } else {
            getArguments().remove(EXTRA_ON_CANCEL_LISTENER);
        }
        return (T) this;
    }

    ///////////////////////////////////////////////////////////////////

    public <T extends Fad7> T setOnDestroyListener(Message listener) {
        // Sent last in onDestroy, after the broadcast receiver has been unregistered.
        if (listener!=null) {
            getArguments().putParcelable(EXTRA_ON_DESTROY_LISTENER, listener);
        } else {
            getArguments().remove(EXTRA_ON_DESTROY_LISTENER);
        }
        return (T) this;
    }

    ///////////////////////////////////////////////////////////////////

    public <T extends Fad7> T setUseFixedDialogSizeForLargeScreens(boolean bUse) {
        // At creation only the AlertDialog path applies the resize; the plain-dialog branch
        // returns before reaching it. On later orientation changes, whatever getDialog() returns
        // is resized.
        getArguments().putBoolean(EXTRA_USE_FIXED_DIALOG_SIZE_FOR_LARGE_SCREENS, bUse);
        return (T) this;
    }

    ///////////////////////////////////////////////////////////////////

    protected final String buildTagForFragmentManager() {
        // Example tag: the fourth UID handed out in the process is 3, giving "d.fad7.Fad7:3".
        // CLASSNAME is always Fad7's own name, even for subclasses.
        generateNewUidIfNotExists();
        return CLASSNAME+":"+getUid();
    }

    public <T extends Fad7> T show(FragmentManager manager) {
        // Uses DialogFragment.show, whose commit throws if the manager has already saved its
        // state.
        show(manager, buildTagForFragmentManager());
        return (T) this;
    }

    public <T extends Fad7> T showAllowingStateLoss(FragmentManager manager) {
        // commitAllowingStateLoss avoids that exception after onSaveInstanceState, at the cost
        // that this add may be lost if the state is later restored.
        manager.beginTransaction().add(this, buildTagForFragmentManager()).commitAllowingStateLoss();
        return (T) this;
    }

    ///////////////////////////////////////////////////////////////////

    @SuppressWarnings("unchecked")
    public <T extends Fad7> T removeExtras(String... keys) {
        // Missing keys are ignored. An existing dialog is not changed, because no update method
        // runs.
        final Bundle extras = getArguments();
        for(final String key : keys) {
            extras.remove(key);
        }
        return (T) this;
    }

    ///////////////////////////////////////////////////////////////////

    public Button getButton(int whichButton) {
        // Returns null for a plain Dialog or before onCreateDialog. For an AlertDialog, the button
        // views exist only once the dialog has been shown.
        if (!(dialog instanceof AlertDialog)) {
            return null;
        } else {
            return ((AlertDialog) dialog).getButton(whichButton);
        }
    }

    public Toolbar getToolbar() {
        return toolbar;
    }

    ///////////////////////////////////////////////////////////////////

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // By this point super.onAttach has set up the host, so findFad7Handlers can reach the
        // activity and its fragment manager.
        sendMsg(EXTRA_ON_ATTACH_LISTENER);
    }

    ///////////////////////////////////////////////////////////////////

    @Override
    public void onDetach() {
        super.onDetach();

        sendMsg(EXTRA_ON_DETACH_LISTENER);
    }

    ///////////////////////////////////////////////////////////////////

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The receiver is registered before the create message is sent.
        checkToRegisterGi3Receiver();

        sendMsg(EXTRA_ON_CREATE_LISTENER);
    }

    ///////////////////////////////////////////////////////////////////

    // Override this method in subclass to supply the context used to build the dialog and its views.
    protected Context getContextForDialogBuilder() {
        // Callers of this method need an attached fragment, because getContext() is null
        // otherwise.
        return getContext();
    }

    // Override this method in subclass if want to provide theme in dialog builder
    protected int getThemeForDialogBuilder() {
        return 0;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // Sent before the builder or any argument is read.
        sendMsg(EXTRA_ON_CREATE_DIALOG_LISTENER);

        // A plain Dialog is possible only when the fragment is not shown as a dialog. Then, if
        // none of ALERT_DIALOG_EXTRAS is present, DialogFragment's base dialog is returned with
        // just the title applied. In every other case an AlertDialog is built.
        if (!getShowsDialog()) {
            // look for any pre-defined alert dialog extra
            boolean bFound = false;
            for (String info : ALERT_DIALOG_EXTRAS) {
                if (getArguments().containsKey(info)) {
                    bFound = true;
                    break;
                }
            }
            if (!bFound) { // create base dialog
                dialog = super.onCreateDialog(savedInstanceState);
                // Only the title is applied to a plain Dialog; icon, message and buttons need an
                // AlertDialog.
                updateTitle();
                return dialog;
            }
        }

        // create AlertDialog

        final int theme = getThemeForDialogBuilder();

        // A theme of 0 selects the one-argument constructor, so the builder resolves its theme
        // from the context.
        final AlertDialog.Builder bld = theme != 0
            ? new AlertDialog.Builder(getContextForDialogBuilder(), theme)
            : new AlertDialog.Builder(getContextForDialogBuilder());

        ////////////////////////////////////////////////////////////////

        if (getArguments().getBoolean(EXTRA_USE_TOOLBAR_FOR_TITLE, false)) {
            // inflateToolbar stores the toolbar field here. updateTitle and updateIcon run later
            // and then target the toolbar instead of the dialog's own title.
            bld.setCustomTitle(inflateToolbar());
        }

        ////////////////////////////////////////////////////////////////

        Object itemsArg = getArguments().get(EXTRA_SINGLE_CHOICE_ITEMS);
        // An Integer is an array resource; any other value is used as a String[]. A missing
        // checked index defaults to -1, the builder's value for no row checked.
        if (itemsArg != null) {
            String[] items = itemsArg instanceof Integer ? getResources().getStringArray((int) itemsArg): (String[]) itemsArg;
            final int checkedItem = getArguments().getInt(EXTRA_SINGLE_CHOICE_ITEMS_CHECKED_ITEM, -1);
            bld.setSingleChoiceItems(items, checkedItem, defineSingleChoiceItemsClickListener());
        }

        ////////////////////////////////////////////////////////////////

        itemsArg = getArguments().get(EXTRA_ITEMS);
        // Plain items take either an array resource or a stored String[], just like the
        // single-choice list.
        if (itemsArg != null) {
            String[] items = itemsArg instanceof Integer ? getResources().getStringArray((int) itemsArg): (String[]) itemsArg;
            bld.setItems(items, defineItemsClickListener());
        }

        ////////////////////////////////////////////////////////////////

        itemsArg = getArguments().get(EXTRA_MULTI_CHOICE_ITEMS);
        if (itemsArg != null) {
            final String[] items = itemsArg instanceof Integer ? getResources().getStringArray((int) itemsArg): (String[]) itemsArg;
            // The item count is passed to the listener so it can allocate the checked array on the
            // first click when none was stored.
            bld.setMultiChoiceItems(items, (boolean[]) getArguments().getSerializable(EXTRA_MULTI_CHOICE_ITEMS_CHECKED_ITEMS), defineMultiChoiceItemsClickListener(items.length));
        }

        ////////////////////////////////////////////////////////////////

        final LayoutInflater layoutInflater = newLayoutInflaterForBuildingAlertDialog(bld.getContext());
        // onCreateView is called by hand with a null container and the themed inflater. A non-null
        // view gets onViewCreated and becomes the dialog body. The finally block unregisters the
        // inflater even if either call throws.
        try {
            final View v = onCreateView(layoutInflater, null, savedInstanceState);
            if (v != null) {
                onViewCreated(v, savedInstanceState);
                bld.setView(v);
            }
        } finally {
            removeLayoutInflaterForBuildingAlertDialog(layoutInflater);
        }

        ////////////////////////////////////////////////////////////////

        dialog = bld.create();
        // The update methods all require dialog to be an AlertDialog, so they can run only after
        // create() has assigned it. Buttons are installed here, not on the builder, so later
        // setter calls can reuse the same code.
        updateIcon().updateTitle().updateMessage().updateNegativeButton().updateNeutralButton().updatePositiveButton();

        ////////////////////////////////////////////////////////////////

        if (getArguments().getBoolean(EXTRA_USE_FIXED_DIALOG_SIZE_FOR_LARGE_SCREENS, false)) {
            // adjustDialogSizeForLargeScreens changes the window only for floating windows on
            // LARGE or XLARGE screens.
            adjustDialogSizeForLargeScreens(dialog);
        }

        ////////////////////////////////////////////////////////////////

        return dialog;
    }

    /**
     * The clicked index is written into the arguments before the listener is sent, so a rebuilt
     * dialog restores the choice. No fallback int code is sent when no listener is stored.
     */
    private DialogInterface.OnClickListener defineSingleChoiceItemsClickListener() {
        return new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                getArguments().putInt(EXTRA_SINGLE_CHOICE_ITEMS_CHECKED_ITEM, which);
                sendMsg(EXTRA_SINGLE_CHOICE_ITEMS_CLICK_LISTENER, which);
            }
        };
    }

    /**
     * Records the clicked index and sends the listener with arg1 set to it; nothing is sent
     * without a stored listener.
     */
    private DialogInterface.OnClickListener defineItemsClickListener() {
        return new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                getArguments().putInt(EXTRA_ITEMS_CLICKED_ITEM_INDEX, which);
                sendMsg(EXTRA_ITEMS_CLICK_LISTENER, which);
            }
        };
    }

    /**
     * On each click the checked array is read from the arguments, or created with itemCount
     * entries. The clicked entry is updated and the array is stored back. The listener clone then
     * carries arg1 = index, arg2 = 1 or 0, and the array in its data. Example: 3 items with none
     * stored, and row 1 checked, gives [false,true,false], arg1 1 and arg2 1. sendMsg(Message) is
     * called directly because the String overload would reset arg1 and arg2.
     */
    private DialogInterface.OnMultiChoiceClickListener defineMultiChoiceItemsClickListener(final int itemCount) {
        return new DialogInterface.OnMultiChoiceClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which, boolean isChecked) {
                boolean[] checkedItems = (boolean[]) getArguments().getSerializable(EXTRA_MULTI_CHOICE_ITEMS_CHECKED_ITEMS);
                if (checkedItems == null) {
                    checkedItems = new boolean[itemCount];
                }
                checkedItems[which] = isChecked;
                getArguments().putSerializable(EXTRA_MULTI_CHOICE_ITEMS_CHECKED_ITEMS, checkedItems);

                final Message listener = getArguments().getParcelable(EXTRA_MULTI_CHOICE_ITEMS_CLICK_LISTENER);
                if (listener == null) {
                    return; // listener not defined
                }

                final Message m = Message.obtain(listener);
                m.arg1 = which;
                m.arg2 = isChecked ? 1 : 0;
                m.getData().putSerializable(EXTRA_MULTI_CHOICE_ITEMS_CHECKED_ITEMS, checkedItems);
                sendMsg(m);
            }
        };
    }

    ///////////////////////////////////////////////////////////////////

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Recording the orientation here lets onConfigurationChanged resize only when the
        // orientation actually changes.
        screenOrientation = getResources().getConfiguration().orientation;

        sendMsg(EXTRA_ON_ACTIVITY_CREATED_LISTENER);
    }

    ///////////////////////////////////////////////////////////////////

    @Override
    public void onStart() {
        super.onStart();

        sendMsg(EXTRA_ON_START_LISTENER);

        // Runs after super.onStart, which shows the dialog, so AlertDialog.getButton now returns
        // the real buttons.
        updateInitialButtonsState();
    }

    ///////////////////////////////////////////////////////////////////

    @Override
    public void onResume() {
        super.onResume();

        if (D.DEBUG) Log.d(tag(), ID + "::onResume()");

        // Sent after super.onResume; the log line above runs first.
        sendMsg(EXTRA_ON_RESUME_LISTENER);
    }

    ///////////////////////////////////////////////////////////////////

    @Override
    public void onPause() {
        super.onPause();

        sendMsg(EXTRA_ON_PAUSE_LISTENER);
    }

    ///////////////////////////////////////////////////////////////////

    @Override
    public void onStop() {
        super.onStop();

        sendMsg(EXTRA_ON_STOP_LISTENER);
    }

    ///////////////////////////////////////////////////////////////////

    private int screenOrientation;

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // The resize needs both the flag and a real orientation change. Other configuration
        // changes skip the resize but still send the listener message.
        if (getArguments().getBoolean(EXTRA_USE_FIXED_DIALOG_SIZE_FOR_LARGE_SCREENS, false)) {
            final int newOrientation = newConfig.orientation;
            if (newOrientation != screenOrientation) {
                screenOrientation = newOrientation;
                // Get the dialog
                final Dialog dialog = getDialog();
                // getDialog() returns null when the fragment is not showing a dialog, so this null
                // check is needed.
                if (dialog != null) {
                    adjustDialogSizeForLargeScreens(dialog);
                }
            }
        }

        sendMsg(EXTRA_ON_CONFIGURATION_CHANGED_LISTENER);
    }

    ///////////////////////////////////////////////////////////////////

    @Override
    public void onDismiss(DialogInterface dialogInterface) {
        super.onDismiss(dialogInterface);

        sendMsg(EXTRA_ON_DISMISS_LISTENER);
    }

    ///////////////////////////////////////////////////////////////////

    @Override
    public void onCancel(DialogInterface dialogInterface) {
        super.onCancel(dialogInterface);

        sendMsg(EXTRA_ON_CANCEL_LISTENER);
    }

    ///////////////////////////////////////////////////////////////////

    @Override
    public void onDestroy() {

        // Unregistering comes before super.onDestroy, while getContext() still returns the host
        // context.
        checkToUnregisterGi3Receiver();
        super.onDestroy();

        sendMsg(EXTRA_ON_DESTROY_LISTENER);
    }

    ///////////////////////////////////////////////////////////////////

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // The hint is forwarded only when the fragment is added or resumed. Each fragment in the
        // child manager receives the same value.
        if (!isAdded() && !isResumed()) {
            return;
        }
        //
        final FragmentManager fm = getChildFragmentManager();
        if (fm==null) {
            return;
        }
        //
        final List<Fragment> fragments = fm.getFragments();
        if (fragments==null) {
            return;
        }
        //
        for (Fragment fragment : fragments) {
            fragment.setUserVisibleHint(isVisibleToUser);
        }
    }

    ///////////////////////////////////////////////////////////////////

    @Override
    public boolean getUserVisibleHint() {
        // use the hint of the top-most parent fragment, if any
        Fragment parent = getParentFragment();
        // Walks up to the outermost parent, whose hint wins. Example: for C nested in B nested in
        // A, A's hint is returned. A top-level fragment uses its own.
        while (parent!=null && parent.getParentFragment()!=null) {
            parent = parent.getParentFragment();
        }
        return parent!=null ? parent.getUserVisibleHint() : super.getUserVisibleHint();
    }

    ///////////////////////////////////////////////////////////////////

    @Override
    public void setMenuVisibility(boolean menuVisible) {
        // Mirrors setUserVisibleHint: the menu visibility is forwarded to every child fragment.
        super.setMenuVisibility(menuVisible);
        if (!isAdded() && !isResumed()) {
            return;
        }
        //
        final FragmentManager fm = getChildFragmentManager();
        if (fm==null) {
            return;
        }
        //
        final List<Fragment> fragments = fm.getFragments();
        if (fragments==null) {
            return;
        }
        //
        for (Fragment fragment : fragments) {
            fragment.setMenuVisibility(menuVisible);
        }
    }

    ///////////////////////////////////////////////////////////////////

    private BroadcastReceiver gi3Receiver;

    ///////////////////////////////////////////////////////////////////

    protected IntentFilter shouldUseGi3() {
        // Subclasses return a non-null IntentFilter to have a receiver registered in onCreate; the
        // default null turns this off.
        return null;
    }

    ///////////////////////////////////////////////////////////////////

    protected void checkToRegisterGi3Receiver() {

        // Any earlier receiver is unregistered first, so repeated calls never leave two receivers
        // registered. The new receiver forwards each broadcast with its action and data already
        // extracted. A registration failure is only logged.
        final IntentFilter ifa = shouldUseGi3();
        if (ifa==null) {
            return;
        }

        checkToUnregisterGi3Receiver();
        //
        gi3Receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                onReceiveGi3Broadcast(
                        this, intent, intent.getAction(), intent.getData()
                );
            }
        };
        //
        try {
            Gi3.registerReceiver(getContext(), gi3Receiver, ifa);
        } catch (Throwable t) {
            Log.e(tag(), t.getMessage(), t);
        }
    }

    protected void checkToUnregisterGi3Receiver() {
        // The field is cleared before unregistering, so a second call is a no-op even if the
        // unregister throws. Failures are logged, not rethrown.
        final BroadcastReceiver oldReceiver = gi3Receiver;
        gi3Receiver = null;
        if (oldReceiver==null) {
            return; // nothing to do
        }
        //
        try {
            getContext().unregisterReceiver(oldReceiver);
        } catch (Throwable t) {
            Log.e(tag(), t.getMessage(), t);
        }
    }

    ///////////////////////////////////////////////////////////////////

    protected void onReceiveGi3Broadcast(BroadcastReceiver receiver, Intent intent, String action, Uri data) {
        // override it in subclass if needed
    }

    ///////////////////////////////////////////////////////////////////

    protected View inflateToolbar() {
        // Themes.inflateToolbar returns the root view at index 0 and the Toolbar at index 1, as
        // read below. The toolbar is kept in the field so title and icon updates can target it.
        final boolean actionbarStyle = getArguments().getBoolean(EXTRA_USE_ACTION_BAR_STYLE_FOR_TOOLBAR, false);
        final int toolbarLayout = getArguments().getInt(EXTRA_TOOLBAR_LAYOUT, R.layout.fad7_f5f48ccd__toolbar);
        View[] views = Themes.inflateToolbar(getContext(), toolbarLayout, R.id.fad7_f5f48ccd__toolbar, actionbarStyle);
        final View v = views[0];
        toolbar = (Toolbar) views[1];
        final int menuRes = getArguments().getInt(EXTRA_TOOLBAR_MENU, 0);
        // Menu clicks send MSG_TOOLBAR_MENU_ITEM_CLICKED with arg1 set to the item id. Returning
        // true marks each click as handled.
        if (menuRes!=0) {
            toolbar.inflateMenu(menuRes);
            toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem menuItem) {
                    sendMsg(MSG_TOOLBAR_MENU_ITEM_CLICKED, menuItem.getItemId());
                    return true;
                }
            });
        }
        return v;
    }

    ///////////////////////////////////////////////////////////////////

    @SuppressWarnings("unchecked")
    protected <T extends Fad7> T updateInitialButtonsState() {
        // Runs at most once per arguments Bundle. Example: a positive button set with
        // enabled=false is disabled at the first onStart. The update methods never touch enabled
        // state, so later changes need getButton(...).setEnabled.
        if (dialog instanceof AlertDialog) {

            if (!getArguments().getBoolean(EXTRA_UPDATED_INITIAL_BUTTONS_STATES, false)) {

                final String[] bitems = new String[]{
                    EXTRA_NEGATIVE_BUTTON_ENABLED,
                    EXTRA_NEUTRAL_BUTTON_ENABLED,
                    EXTRA_POSITIVE_BUTTON_ENABLED
                };

                // btypes is index-matched with bitems: entry i of one pairs with entry i of the
                // other.
                final int[] btypes = new int[]{
                    DialogInterface.BUTTON_NEGATIVE,
                    DialogInterface.BUTTON_NEUTRAL,
                    DialogInterface.BUTTON_POSITIVE
                };

                for(int i = 0; i < bitems.length; ++i) {
                    // Buttons whose enabled key was never stored keep the framework's default
                    // state.
                    if (getArguments().containsKey(bitems[i])) {
                        final Button button = ((AlertDialog) dialog).getButton(btypes[i]);
                        if (button!=null) {
                            button.setEnabled(getArguments().getBoolean(bitems[i]));
                        }
                    }
                }

                getArguments().putBoolean(EXTRA_UPDATED_INITIAL_BUTTONS_STATES, true);
            }
        }
        return (T) this;
    }

    ///////////////////////////////////////////////////////////////////

    private static final String[] ALERT_DIALOG_EXTRAS = new String[]{
        EXTRA_ICON,
        EXTRA_MESSAGE,
        EXTRA_NEGATIVE_BUTTON_CLICK_LISTENER,
        EXTRA_NEGATIVE_BUTTON_ENABLED,
        EXTRA_NEGATIVE_BUTTON_TITLE,
        EXTRA_NEUTRAL_BUTTON_CLICK_LISTENER,
        EXTRA_NEUTRAL_BUTTON_ENABLED,
        EXTRA_NEUTRAL_BUTTON_TITLE,
        EXTRA_POSITIVE_BUTTON_CLICK_LISTENER,
        EXTRA_POSITIVE_BUTTON_ENABLED,
        EXTRA_POSITIVE_BUTTON_TITLE,
        EXTRA_SINGLE_CHOICE_ITEMS,
        EXTRA_SINGLE_CHOICE_ITEMS_CHECKED_ITEM,
        EXTRA_SINGLE_CHOICE_ITEMS_CLICK_LISTENER,
        EXTRA_ITEMS,
        EXTRA_ITEMS_CLICKED_ITEM_INDEX,
        EXTRA_ITEMS_CLICK_LISTENER,
        EXTRA_MULTI_CHOICE_ITEMS,
        EXTRA_MULTI_CHOICE_ITEMS_CHECKED_ITEMS,
        EXTRA_MULTI_CHOICE_ITEMS_CLICK_LISTENER,
        EXTRA_UPDATED_INITIAL_BUTTONS_STATES,
        EXTRA_USE_TOOLBAR_FOR_TITLE
    };

    ///////////////////////////////////////////////////////////////////

    protected void invalidateOptionsMenu() {
        // Does nothing when the fragment is detached.
        final FragmentActivity activity = getActivity();
        if (activity!=null) {
            activity.supportInvalidateOptionsMenu();
        }
    }

    ///////////////////////////////////////////////////////////////////

    @SuppressWarnings("unchecked")
    protected <T extends Fad7> T setActivityResult(int resultCode, Intent data) {
        // Needs an attached fragment, because getActivity() is dereferenced directly.
        getActivity().setResult(resultCode, data);
        return (T) this;
    }

    protected <T extends Fad7> T setActivityResult(int resultCode) {
        return setActivityResult(resultCode, null);
    }

    ///////////////////////////////////////////////////////////////////

    protected boolean isActivityFinishing() {
        // Needs an attached fragment, like setActivityResult.
        return getActivity().isFinishing();
    }

    ///////////////////////////////////////////////////////////////////

    @SuppressWarnings("unchecked")
    protected <T extends Fad7> T finishActivity() {
        // Finishes the host activity, which also tears down this fragment.
        getActivity().finish();
        return (T) this;
    }

    @SuppressWarnings("unchecked")
    protected <T extends Fad7> T finishActivity(int resultCode, Intent data) {
        // The result is set before finish() is called, because a result set after finishing is not
        // delivered to the caller.
        return setActivityResult(resultCode, data).finishActivity();
    }

    protected <T extends Fad7> T finishActivity(int resultCode) {
        return finishActivity(resultCode, null);
    }

    ///////////////////////////////////////////////////////////////////

    @SuppressWarnings("unchecked")
    protected final <T extends Application> T getApplication() {
        // Returns null when detached. The unchecked cast trusts the type the caller expects.
        final Activity activity = getActivity();
        return activity==null ? null : (T) activity.getApplication();
    }

    ///////////////////////////////////////////////////////////////////

    protected AppCompatActivity getAppCompatActivity() {
        // Returns null when detached or when the host is not an AppCompatActivity.
        final FragmentActivity activity = getActivity();
        return activity instanceof AppCompatActivity ? (AppCompatActivity) activity : null;
    }

    protected ActivityWithFragments getAwf() {
        // Returns null unless the host activity is an ActivityWithFragments.
        final FragmentActivity activity = getActivity();
        return activity instanceof ActivityWithFragments ? (ActivityWithFragments) activity : null;
    }

    ///////////////////////////////////////////////////////////////////

    public static void adjustDialogSizeForLargeScreens(Dialog dialog) {
        // Uses the dialog's window, so it works on any Dialog, not only those built here.
        adjustDialogSizeForLargeScreens(dialog.getWindow());
    }

    public static void adjustDialogSizeForLargeScreens(Window window) {

        if (D.DEBUG) Log.d(tag(), CLASSNAME + "#adjustDialogSizeForLargeScreens()");

        // Only floating windows are resized; any other window keeps the size it has.
        if (!window.isFloating()) {
            return; // this window is NOT floating... we will do nothing here
        }

        final ScreenSize screenSize = ScreenSize.getCurrent(window.getContext());

        switch (screenSize) {
            case LARGE:
            case XLARGE:
                final Resources resources = window.getContext().getResources();
                final DisplayMetrics metrics = resources.getDisplayMetrics();
                // Orientation is judged from pixel sizes, not from the Configuration, so a square
                // display counts as landscape.
                final boolean portrait = metrics.widthPixels < metrics.heightPixels;

                if (D.DEBUG) Log.d(tag(), String.format("width=%,d height=%,d", metrics.widthPixels, metrics.heightPixels));
                final int currWidth = metrics.widthPixels;
                final int currHeight = metrics.heightPixels;
                // Example: an XLARGE display rotated to 2560x1600 is landscape. It gets width
                // 2560*0.5 = 1280 and height 1600*0.7 = 1120. The int cast truncates any fraction.
                final int newWidth = (int) (currWidth * (portrait ? screenSize.fixedWidthMinor : screenSize.fixedWidthMajor));
                final int newHeight = (int) (currHeight * (portrait ? screenSize.fixedHeightMajor : screenSize.fixedHeightMinor));
                if (D.DEBUG) Log.d(tag(), String.format("NEW >>> width=%,d height=%,d", newWidth, newHeight));
                // The sizes are absolute pixels. Screens other than LARGE and XLARGE fall out of
                // the switch unchanged.
                window.setLayout(newWidth, newHeight);
        }
    }

    ///////////////////////////////////////////////////////////////////

    protected final Message cloneMessage(String id) {
        // Passes the arguments Bundle and the key to Bundles.cloneMessage.
        return Bundles.cloneMessage(getArguments(), id);
    }

    //////////////
    //////////////

    protected <T extends Fad7> T sendMsg(String msgId) {
        // Fills arg1 and arg2 with 0.
        return sendMsg(msgId, 0);
    }

    protected <T extends Fad7> T sendMsg(String msgId, int arg1) {
        return sendMsg(msgId, arg1, 0);
    }

    protected <T extends Fad7> T sendMsg(String msgId, int arg1, int arg2) {

        // the message stored under msgId is sent; if none is stored, nothing is sent

        if (D.DEBUG) Log.d(tag(), ID + "::sendMsg() -> "+msgId);

        // Events without a stored listener are dropped silently, which lets every lifecycle hook
        // call this unconditionally.
        final Message m0 = getArguments().getParcelable(msgId);
        if (m0==null) {
            return (T) this; // listener not defined
        }

        // The stored template is cloned so that setting arg1 and arg2 never changes the Message
        // kept in the arguments.
        final Message m1 = Message.obtain(m0);
        m1.arg1 = arg1;
        m1.arg2 = arg2;

        return sendMsg(m1);
    }

    //////////////
    //////////////

    protected <T extends Fad7> T sendMsg(int what) {
        // Used for built-in codes. The Message has no target Handler and is only handed to
        // Fad7Handlers.
        return sendMsg(what, 0);
    }

    protected <T extends Fad7> T sendMsg(int what, int arg1) {
        return sendMsg(what, arg1, 0);
    }

    protected <T extends Fad7> T sendMsg(int what, int arg1, int arg2) {

        // The null target means the Message is never posted to a Handler queue. It exists only as
        // a value passed to handleFad7Msg.
        final Message m = Message.obtain(null, what);
        m.arg1 = arg1;
        m.arg2 = arg2;

        return sendMsg(m);
    }

    ///////////////////////////////////////////////////////////////////

    protected <T extends Fad7> T sendMsg(Message _m) {

        // Handlers are looked up again on every send, so fragments added or removed since the last
        // event are taken into account.
        final Collection<Fad7Handler> handlers = findFad7Handlers();

        if (D.DEBUG) Log.d(tag(), ID + "::sendMsg() -> " + _m +", handlers:" + (handlers==null?-1:handlers.size()));


        if (handlers==null || handlers.isEmpty()) {
            return (T) this; // nothing to do
        }

        ///////////////////////////////
        //
        // send to ALL handlers, each one gets its own copy of the message
        //
        ///////////////////////////////

        final Message _mCopy = Message.obtain(_m);
        // The copy's obj is set to this fragment, so every handler receives the sending fragment
        // in the message as well as in the first argument.
        _mCopy.obj = this;

        for(Fad7Handler h : handlers) {
            // Each handler gets its own clone, so one handler changing fields does not affect what
            // the next one sees. Calls are synchronous, in the order findFad7Handlers returned.
            final Message m1 = Message.obtain(_mCopy);
            h.handleFad7Msg(
                this, // caller fragment
                getTaskId(),
                m1 // copy of msg
            );
        }

        return (T) this;
    }

    ///////////////////////////////////////////////////////////////////

    protected Collection<Fad7Handler> findFad7Handlers() {
        // Without registered ids, no search is made and null is returned.
        final HashSet<String> ids = (HashSet<String>) getArguments().getSerializable(EXTRA_FAD7_HANDLER_IDS);
        if (ids==null || ids.isEmpty()) {
            return null;
        }
        //
        final ArrayList<Fad7Handler> handlers = new ArrayList<Fad7Handler>();
        // This fragment and the activity are checked first. Either one is added if it is a
        // Fad7Handler with a registered id.
        for(Object candidate : new Object[]{this,getActivity()}) {
            if (candidate instanceof Fad7Handler) {
                final Fad7Handler h = (Fad7Handler) candidate;
                final String hid = h.fad7HandlerId();
                if (ids.contains(hid)) {
                    handlers.add(h);
                }
            }
        }
        //
        final List<FragmentManager> fms = new ArrayList<FragmentManager>();
        // The parent, child and activity fragment managers are collected without duplicates. For a
        // top-level fragment the parent manager is the activity's manager, and deduplication keeps
        // its fragments from being scanned, and notified, twice.
        final FragmentManager fm1 = getFragmentManager();
        if (fm1!=null) {
            fms.add(fm1);
        }
        final FragmentManager fm2 = getChildFragmentManager();
        if (fm2!=null && !fms.contains(fm2)) {
            fms.add(fm2);
        }
        if (getActivity()!=null) {
            final FragmentManager fm3 = getActivity().getSupportFragmentManager();
            if (fm3!=null && !fms.contains(fm3)) {
                fms.add(fm3);
            }
        }
        //
        for(FragmentManager fm : fms) {
            final List<Fragment> fragments = fm.getFragments();
            if (fragments==null) {
                continue;
            }
            for(Object candidate : fragments) {
                // This fragment is skipped because it was already checked above. Only fragments
                // held directly by each manager are scanned, not their descendants.
                if (candidate!=this && candidate instanceof Fad7Handler) {
                    final Fad7Handler h = (Fad7Handler) candidate;
                    final String hid = h.fad7HandlerId();
                    if (ids.contains(hid)) {
                        handlers.add(h);
                    }
                }
            }
        }
        //
        return handlers.isEmpty() ? null : handlers;
    }

    ///////////////////////////////////////////////////////////////////

    public boolean getBooleanValue(int id) {
        // Default answers for value lookups keyed by an int id; subclasses override the ones they
        // support.
        return false;
    }

    public CharSequence getCharSequenceValue(int id) {
        // Returns null for every id unless overridden.
        return null;
    }

    public double getDoubleValue(int id) {
        // Returns zero for every id unless overridden; the same holds for the float, int and long
        // variants.
        return 0;
    }

    public float getFloatValue(int id) {
        return 0;
    }

    public int getIntValue(int id) {
        return 0;
    }

    public long getLongValue(int id) {
        return 0;
    }

    /**
     * Returns null by default. In overrides, the generic type is inferred from the caller, so a
     * mismatched type fails only when the caller uses the value.
     */
    public <T extends Parcelable> T getParcelableValue(int id) {
        return null;
    }

    public <T extends Serializable> T getSerializableValue(int id) {
        return null;
    }

    /**
     * Returns null for every id unless overridden.
     */
    public String getStringValue(int id) {
        return null;
    }

}
