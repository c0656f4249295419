/*
 * A fragment that shows an optional info line, an editable text field, an optional checkbox and an
 * optional caller-supplied view, and reads back the trimmed text. Every setter writes its value
 * into the arguments Bundle and then calls a matching update method. That update method applies
 * the value to the widget only once onCreateView has bound it, so values set before the view
 * exists are applied later by onViewCreated. When a regex is stored, a text watcher re-runs the
 * check on each edit and enables the positive button only while the whole trimmed text matches it,
 * or while the field is hidden.
 */
package d.fad7.fragments;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.annotation.StringRes;

import d.fad7.Fad7;
import d.fad7.R;
import d.fad7.utils.Views;

public class InputDialog extends Fad7 {

    private static final String CLASSNAME = InputDialog.class.getName();
    /**
     * Keys are prefixed with the fully qualified class name, which keeps them distinct from other
     * keys kept in the same arguments Bundle.
     */
    public static final  String EXTRA_INFO_TEXT               = CLASSNAME + ".INFO_TEXT";
    public static final  String EXTRA_HINT                    = CLASSNAME + ".HINT";
    public static final  String EXTRA_TEXT                    = CLASSNAME + ".TEXT";
    public static final  String EXTRA_REGEX_VALIDATOR         = CLASSNAME + ".REGEX_VALIDATOR";
    public static final  String EXTRA_INPUT_TYPE              = CLASSNAME + ".INPUT_TYPE";
    public static final  String EXTRA_CHECKBOX_TITLE          = CLASSNAME + ".CHECKBOX_TITLE";
    public static final  String EXTRA_CHECKBOX_CHECKED        = CLASSNAME + ".CHECKBOX_CHECKED";
    public static final  String EXTRA_MAX_LINES               = CLASSNAME + ".MAX_LINES";
    public static final  String EXTRA_EDIT_TEXT_AVAILABILITY  = CLASSNAME + ".EDIT_TEXT_AVAILABILITY";
    /**
     * The id that makes getCharSequenceValue return the edit's text; any other id is passed on to
     * the base class.
     */
    public static final  int    ID_VALUE_TEXT = 0;

    /**
     * Non-null only while a non-empty regex is stored and the edit exists; it is then the single
     * text watcher attached by updateRegexValidator.
     */
    private EditValidator editValidator;
    private TextView textInfo;
    private View editContainer;
    private EditText edit;
    private CompoundButton checkbox;

    /**
     * Kept in a field so a view given before onCreateView can still be placed into
     * externalViewContainer later.
     */
    private View externalView;
    private ViewGroup externalViewContainer;

    /**
     * A null text removes the key. When the edit exists, the following update then clears the
     * field.
     */
    public <T extends InputDialog> T setText(CharSequence text) {
        if (text != null)
            getArguments().putCharSequence(EXTRA_TEXT, text);
        else
            getArguments().remove(EXTRA_TEXT);
        return updateText();
    }

    /**
     * A resource id is stored under the same key as plain text, and updateText tells the two apart
     * by the stored value's type. An id of 0 removes the key.
     */
    public <T extends InputDialog> T setText(@StringRes int textId) {
        if (textId != 0)
            getArguments().putInt(EXTRA_TEXT, textId);
        else
            getArguments().remove(EXTRA_TEXT);
        return updateText();
    }

    @SuppressWarnings("unchecked")
    protected <T extends InputDialog> T updateText() {
        if (edit == null)
            return (T) this;
        // A missing key yields null, which is cast to CharSequence and so clears the field.
        Object text = getArguments().get(EXTRA_TEXT);
        if (text instanceof Integer) {
            edit.setText((int)text);
        } else {
            edit.setText((CharSequence) text);
        }
        return (T) this;
    }

    public <T extends InputDialog> T setInfoText(CharSequence text) {
        if (text != null)
            getArguments().putCharSequence(EXTRA_INFO_TEXT, text);
        else
            getArguments().remove(EXTRA_INFO_TEXT);
        return updateInfoText();
    }

    public <T extends InputDialog> T setInfoText(@StringRes int textId) {
        if (textId != 0)
            getArguments().putInt(EXTRA_INFO_TEXT, textId);
        else
            getArguments().remove(EXTRA_INFO_TEXT);
        return updateInfoText();
    }

    @SuppressWarnings("unchecked")
    protected <T extends InputDialog> T updateInfoText() {
        if (textInfo == null)
            return (T) this;
        // Without the key the info line is set to GONE, so it takes no space at all.
        if (getArguments().containsKey(EXTRA_INFO_TEXT)) {
            Object info = getArguments().get(EXTRA_INFO_TEXT);
            if (info instanceof Integer) {
                textInfo.setText((int)info);
            } else {
                textInfo.setText((CharSequence) info);
            }
            textInfo.setVisibility(View.VISIBLE);
        } else {
            textInfo.setVisibility(View.GONE);
        }
        return (T) this;
    }

    public <T extends InputDialog> T setHint(CharSequence hint) {
        if (hint != null)
            getArguments().putCharSequence(EXTRA_HINT, hint);
        else
            getArguments().remove(EXTRA_HINT);
        return updateHint();
    }

    @SuppressWarnings("unchecked")
    public <T extends InputDialog> T setHint(@StringRes int id) {
        if (id != 0)
            getArguments().putInt(EXTRA_HINT, id);
        else
            getArguments().remove(EXTRA_HINT);
        return updateHint();
    }

    @SuppressWarnings("unchecked")
    protected <T extends InputDialog> T updateHint() {
        if (edit == null)
            return (T) this;

        Object hint = getArguments().get(EXTRA_HINT);
        if (hint instanceof Integer) {
            edit.setHint((int)hint);
        } else {
            edit.setHint((CharSequence)hint);
        }
        return (T) this;
    }

    public <T extends InputDialog> T setInputType(int type) {
        getArguments().putInt(EXTRA_INPUT_TYPE, type);
        return updateInputType();
    }

    @SuppressWarnings("unchecked")
    protected <T extends InputDialog> T updateInputType() {
        if (edit == null)
            return (T) this;

        if (getArguments().containsKey(EXTRA_INPUT_TYPE))
            edit.setInputType(getArguments().getInt(EXTRA_INPUT_TYPE));
        return (T) this;
    }

    public <T extends InputDialog> T setMaxLines(int lines) {
        getArguments().putInt(EXTRA_MAX_LINES, lines);
        return updateMaxLines();
    }

    @SuppressWarnings("unchecked")
    protected <T extends InputDialog> T updateMaxLines() {
        if (edit == null)
            return (T) this;

        if (getArguments().containsKey(EXTRA_MAX_LINES)) {
            int lines = getArguments().getInt(EXTRA_MAX_LINES);
            edit.setMaxLines(lines);
            // A value of 1 or less switches the edit to single line. For example, 3 allows up to
            // three lines with wrapping.
            edit.setSingleLine(lines <= 1);
        }
        return (T) this;
    }

    public <T extends InputDialog> T setEditTextAvailability(boolean visible) {
        getArguments().putBoolean(EXTRA_EDIT_TEXT_AVAILABILITY, visible);
        return updateEditTextAvailability();
    }

    @SuppressWarnings("unchecked")
    protected <T extends InputDialog> T updateEditTextAvailability() {
        // The regex check still runs without a view, because whether the button is enabled depends
        // on the field being available.
        if (editContainer == null)
            return updateRegexValidator();

        // An unset flag counts as available, so the field is shown by default.
        editContainer.setVisibility(getArguments().getBoolean(EXTRA_EDIT_TEXT_AVAILABILITY, true) ? View.VISIBLE : View.GONE);
        return updateRegexValidator();
    }

    public <T extends InputDialog> T setCheckboxTitle(CharSequence title) {
        if (title != null)
            getArguments().putCharSequence(EXTRA_CHECKBOX_TITLE, title);
        else
            getArguments().remove(EXTRA_CHECKBOX_TITLE);
        return updateCheckboxTitle();
    }

    public <T extends InputDialog> T setCheckboxTitle(@StringRes int title) {
        if (title != 0)
            getArguments().putInt(EXTRA_CHECKBOX_TITLE, title);
        else
            getArguments().remove(EXTRA_CHECKBOX_TITLE);
        return updateCheckboxTitle();
    }

    @SuppressWarnings("unchecked")
    protected <T extends InputDialog> T updateCheckboxTitle() {
        if (checkbox == null)
            return (T) this;

        if (getArguments().containsKey(EXTRA_CHECKBOX_TITLE)) {
            Object title = getArguments().get(EXTRA_CHECKBOX_TITLE);
            if (title instanceof Integer) {
                checkbox.setText((int)title);
            } else {
                checkbox.setText((CharSequence)title);
            }
        }
        // The checkbox appears when either key is present. For example, a call to
        // setCheckboxChecked(false) alone shows an untitled checkbox.
        boolean visible = getArguments().containsKey(EXTRA_CHECKBOX_TITLE) || getArguments().containsKey(EXTRA_CHECKBOX_CHECKED);
        checkbox.setVisibility(visible ? View.VISIBLE : View.GONE);
        return (T) this;
    }

    public <T extends InputDialog> T setCheckboxChecked(boolean singlePhotoMode) {
        getArguments().putBoolean(EXTRA_CHECKBOX_CHECKED, singlePhotoMode);
        return updateCheckboxChecked();
    }

    public boolean isCheckboxChecked(){
        // Reads the argument, which the change listener keeps in step with user taps, so the
        // result reflects the widget's current state.
        return getArguments().getBoolean(EXTRA_CHECKBOX_CHECKED, false);
    }

    @SuppressWarnings("unchecked")
    protected <T extends InputDialog> T updateCheckboxChecked() {
        if (checkbox == null)
            return (T) this;
        boolean visible = getArguments().containsKey(EXTRA_CHECKBOX_TITLE) || getArguments().containsKey(EXTRA_CHECKBOX_CHECKED);
        checkbox.setVisibility(visible ? View.VISIBLE : View.GONE);
        if (getArguments().containsKey(EXTRA_CHECKBOX_CHECKED))
            checkbox.setChecked(getArguments().getBoolean(EXTRA_CHECKBOX_CHECKED));
        // The listener writes each user toggle back into the arguments. That is the source
        // isCheckboxChecked reads from and what onViewCreated reapplies.
        checkbox.setOnCheckedChangeListener(checkboxOnCheckedChangeListener);
        return (T) this;
    }

    public <T extends InputDialog> T setRegexValidator(String regex) {
        if (regex != null)
            getArguments().putString(EXTRA_REGEX_VALIDATOR, regex);
        else
            getArguments().remove(EXTRA_REGEX_VALIDATOR);
        return updateRegexValidator();
    }

    @SuppressWarnings("unchecked")
    protected <T extends InputDialog> T updateRegexValidator(){
        String regex = getArguments().getString(EXTRA_REGEX_VALIDATOR);
        if (edit != null) {
            // An empty or missing regex detaches the watcher. A non-empty one attaches a watcher
            // only if none is attached yet, so repeated calls never stack watchers.
            if (TextUtils.isEmpty(regex)) {
                if (editValidator != null) {
                    edit.removeTextChangedListener(editValidator);
                    editValidator = null;
                }
            } else {
                if (editValidator == null) {
                    edit.addTextChangedListener(editValidator = new EditValidator());
                }
            }
        }

        if (TextUtils.isEmpty(regex))
            return (T) this;

        // getButton is checked for null, and validation stops quietly when it returns none.
        // onStart runs this method again.
        Button positiveButton = getButton(Dialog.BUTTON_POSITIVE);
        if (positiveButton == null)
            return (T) this;

        // Once the view exists, the container's real visibility decides. Before that, the stored
        // flag decides, with true as the default.
        boolean editTextAvailable = editContainer != null
                                    ? editContainer.getVisibility() == View.VISIBLE
                                    : getArguments().getBoolean(EXTRA_EDIT_TEXT_AVAILABILITY, true);
        CharSequence value = getCharSequenceValue(ID_VALUE_TEXT);
        // String.matches needs the whole string to match. With regex \d+, the text " 12 " is
        // trimmed to "12" and enables the button. An empty field gives null, which is tested as ""
        // and disables the button.
        positiveButton.setEnabled(!editTextAvailable || (value != null ? value : "").toString().matches(regex));
        return (T) this;
    }

    public <T extends InputDialog> T setExternalView(View view) {
        externalView = view;
        return updateExternalView();
    }

    @SuppressWarnings("unchecked")
    protected <T extends InputDialog> T updateExternalView() {
        if (externalViewContainer == null)
            return (T) this;

        // The container is emptied before the view is added. A view can have only one parent, so
        // the whole former parent is cleared before the view is reattached.
        externalViewContainer.removeAllViews();
        if (externalView != null) {
            ViewParent parent = externalView.getParent();
            if (parent instanceof ViewGroup)
                ((ViewGroup) parent).removeAllViews();
            externalViewContainer.addView(externalView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        return (T) this;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // This runs before super.onCreate. Unless the arguments already hold that key, the
        // positive button falls back to the platform OK string.
        if (!getArguments().containsKey("959133b1-5dc1aca4-b9dabd6c-9ac9a1d3.POSITIVE_BUTTON_TITLE"))
            setPositiveButton(android.R.string.ok);
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        // When the fragment shows as a dialog and isUsedForAlertDialog is false, no content view
        // is created. All widget fields then stay null and every update method does nothing.
        if (getShowsDialog() && !isUsedForAlertDialog(inflater))
            return null;
        View content = inflater.inflate(R.layout.fad7_f5f48ccd__fragment__input_dialog, container, false);
        textInfo = Views.findById(content, R.id.fad7_f5f48ccd__text__info);
        editContainer = content.findViewById(R.id.fad7_f5f48ccd__edit_container);
        edit = Views.findById(content, R.id.fad7_f5f48ccd__edit);
        checkbox = Views.findById(content, R.id.fad7_f5f48ccd__checkbox);
        externalViewContainer = content.findViewById(R.id.fad7_f5f48ccd__container);
        return content;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        updateInfoText();
        // Each update returns this, so the calls chain. The last call ends in
        // updateRegexValidator, which attaches the watcher once the edit exists.
        updateText()
                .updateHint()
                .updateInputType()
                .updateMaxLines()
                .updateEditTextAvailability();
        updateCheckboxTitle().updateCheckboxChecked();
        updateExternalView();
        view.findViewById(R.id.fad7_f5f48ccd__cmd_view__clear).setOnClickListener(commandViewsOnClickListener);
    }

    @Override
    public void onStart() {
        super.onStart();
        updateRegexValidator();
        if (editContainer != null && editContainer.getVisibility() == View.VISIBLE
            || getArguments().getBoolean(EXTRA_EDIT_TEXT_AVAILABILITY, true)) {
            // Focus and the soft keyboard are posted to the edit's queue, so they run after the
            // current pass rather than while the view is still starting. The keyboard opens only
            // if requestFocus succeeds.
            edit.post(() -> {
                if (edit.requestFocus())
                    Views.showSoftInput(getContext(), edit);
            });
        }
    }

    @Override
    public void onStop() {
        // The keyboard is hidden on stop as well as on destroy, so it does not outlive a dialog
        // that is merely stopped.
        hideTheFuckingKeyboard();
        super.onStop();
    }

    @Override
    public void onDestroy() {
        hideTheFuckingKeyboard();
        try {
            if (externalViewContainer != null)
                externalViewContainer.removeAllViews();
        } catch (Throwable th) {
            // A failure while the external view is detached is logged instead of thrown, so
            // super.onDestroy still runs.
            Log.e("FAD7::0.7.0", th.getMessage(), th);
        }
        super.onDestroy();
    }

    private void hideTheFuckingKeyboard(){
        try {
            // The context is captured before posting. The delayed task then uses it even if the
            // fragment detaches within the 50 ms wait.
            Context ctx = getContext();
            if (ctx != null && edit != null)
                edit.postDelayed(() -> {
                    try {
                        Views.hideSoftInput(ctx, edit);
                    } catch (Throwable th){
                        Log.e("FAD7::0.7.0", th.getMessage(), th);
                    }
                }, 50);
        } catch (Throwable th){
            Log.e("FAD7::0.7.0", th.getMessage(), th);
        }
    }

    @Override
    public CharSequence getCharSequenceValue(int id) {
        if (id != ID_VALUE_TEXT)
            return super.getCharSequenceValue(id);

        // Surrounding whitespace is trimmed, and empty input becomes null. For example, "  " turns
        // into "" and then into null.
        CharSequence text = edit != null ? edit.getText() : null;
        if (text != null)
            text = text.toString().trim();
        return TextUtils.isEmpty(text) ? null : text;
    }

    private final View.OnClickListener commandViewsOnClickListener = (v) -> {
        if (v.getId() == R.id.fad7_f5f48ccd__cmd_view__clear) {
            // Clearing the text fires the watcher, so with a regex set the button is re-checked
            // and usually disabled.
            edit.setText(null);
        }
    };

    private final CompoundButton.OnCheckedChangeListener checkboxOnCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton b, boolean checked) {
            getArguments().putBoolean(EXTRA_CHECKBOX_CHECKED, checked);
        }
    };

    /**
     * Only afterTextChanged acts; it re-runs validation after each edit.
     */
    private class EditValidator implements TextWatcher {

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            updateRegexValidator();
        }
    }

}
