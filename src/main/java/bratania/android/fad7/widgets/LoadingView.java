package bratania.android.fad7.widgets;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.os.Build;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewParent;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import d.fad7.R;
import d.fad7.utils.Views;

import static android.os.Build.VERSION_CODES.HONEYCOMB;

public class LoadingView extends LinearLayout {
    /**
     * The view whose visibility affects this particular view.
     */
    private View partnerView;

    /**
     * Resource id of the partner view. Only used when {@link #partnerView} is {@code null}.
     */
    private int partnerViewId = NO_ID;

    private ProgressBar progressBar;

    private TextView textInfo;

    /**
     *
     * @param context the context.
     */
    public LoadingView(Context context) {
        super(context);
        init(null);
    }

    /**
     *
     * @param context the context.
     * @param attrs attribute set.
     */
    public LoadingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs);
    }

    /**
     *
     * @param context the context.
     * @param attrs attribute set.
     * @param defStyle def style.
     */
    @TargetApi(HONEYCOMB)
    public LoadingView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(attrs);
    }

    /**
     *
     * @param context the context.
     * @param attrs attribute set.
     * @param defStyleAttr def style attribute.
     * @param defStyleRes def style resource id.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public LoadingView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(attrs);
    }

    /**
     * Initialize the view.
     * 
     * @param attrs the attribute set.
     */
    private final void init(AttributeSet attrs) {
        if (attrs != null) {
            // The styled attributes must be recycled even when reading fails, hence the finally
            // block.
            TypedArray a = getContext().obtainStyledAttributes(attrs,
                    R.styleable.Fad7_f5f48ccd__widget__LoadingView);

            try {
                partnerViewId = a.getResourceId(R.styleable.Fad7_f5f48ccd__widget__LoadingView_fad7_f5f48ccd__partnerView,
                        NO_ID);
            } finally {
                a.recycle();
            }
        }
        
        // An id set in XML or by the caller is kept; the default id is applied only when none was
        // given.
        if (getId() == NO_ID)
            setId(R.id.fad7_f5f48ccd__widget__loading_view);
        setOrientation(LinearLayout.VERTICAL);
        int padding = getResources().getDimensionPixelSize(R.dimen.fad7_f5f48ccd__padding_large);
        setPadding(padding, padding, padding, padding);

        // The layout is inflated straight into this LinearLayout, so the orientation and padding
        // set above apply to the progress bar and text inside it.
        LayoutInflater.from(getContext()).inflate(R.layout.fad7_f5f48ccd__widget__loading_view, this,
                true);
        progressBar = Views.findById(this, R.id.fad7_f5f48ccd__widget__loading_view__progress_bar);
        textInfo = Views.findById(this, R.id.fad7_f5f48ccd__widget__loading_view__text__info);

    }

    /**
     * Gets the {@link ProgressBar} used to display current progress.
     *
     * @return the {@link ProgressBar} used to display current progress.
     */
    public ProgressBar getProgressBar() {
        return progressBar;
    }

    /**
     * Gets the {@link TextView} used to display the extra information regarding current task.
     *
     * @return the {@link TextView} used to display the extra information regarding current task.
     */
    public TextView getTextView() {
        return textInfo;
    }

    /**
     * Gets partner view. This method returns {@code null} if this view has no partner view, for
     * example, its {@code parent} is {@code null}.
     * 
     * @return the partner view. Returns {@code null} if this view has no partner view, for example,
     *         its {@code parent} is {@code null}.
     */
    public View getPartnerView() {
        // The partner is resolved lazily from the parent, not from the whole window, so it must be
        // a sibling (or a descendant of the parent). Before this view is attached the parent is
        // null and nothing is cached, so a later call retries the lookup; once found, the view
        // stays cached until setPartnerView is called again.
        if (partnerView == null && partnerViewId != NO_ID) {
            ViewParent parent = getParent();
            if (parent instanceof View) {
                partnerView = Views.findById(((View) parent), partnerViewId);
            }
        }

        return partnerView;
    }

    /**
     * With no partner, or one that cannot be found yet, this does nothing, so the show and hide
     * methods work without a partner.
     */
    protected void setPartnerViewVisibility(int visibility) {
        View partner = getPartnerView();
        if (partner != null)
            partner.setVisibility(visibility);
    }

    /**
     * Sets partner view by its id.
     * 
     * @param partnerViewId resource id of the partner view.
     * @see #setPartnerView(View)
     */
    public void setPartnerView(int partnerViewId) {
        this.partnerViewId = partnerViewId;
        // Clearing the cached view forces getPartnerView to look the new id up in the parent on
        // its next call.
        this.partnerView = null;
    }

    /**
     * Sets partner view.
     * 
     * Partner view is the one whose visibility being affected by this view. For example, while this
     * view is visible, its {@link #getPartnerView() partner view} is invisible, and vice versa,
     * while this view is invisible, its {@link #getPartnerView() partner view} is visible.
     * 
     * @param partnerView partner view.
     * @see #setPartnerView(int)
     */
    public void setPartnerView(View partnerView) {
        // Keeping the id in step with the view lets getPartnerView re-find a partner by id after
        // setPartnerView(int) clears the cached view; a partner without an id leaves NO_ID, so no
        // lookup happens.
        this.partnerView = partnerView;
        this.partnerViewId = partnerView != null ? partnerView.getId() : NO_ID;
    }

    /**
     * Shows animation progress bar with <i>indeterminate</i> progress. This method calls
     * {@link #showProgressBar(boolean)} by passing {@code true}.
     */
    public void showProgressBar() {
        showProgressBar(true);
    }

    /**
     * Shows animation progress bar.
     *
     * @param indeterminate indeterminate or not?
     * @see #showProgressBar()
     * @see #showProgressBar(int, int)
     * @see ProgressBar#setIndeterminate(boolean)
     * @see ProgressBar#isIndeterminate()
     */
    public void showProgressBar(boolean indeterminate) {
        // The text is hidden here, so text from an earlier showTextView or
        // showProgressBarAndTextView does not stay visible beside the bar.
        textInfo.setVisibility(GONE);
        progressBar.setIndeterminate(indeterminate);
        progressBar.setVisibility(VISIBLE);
        // Each show method hides the partner before making this view visible, so the two are meant
        // never to be visible together.
        setPartnerViewVisibility(GONE);
        setVisibility(VISIBLE);
    }

    /**
     * Shows animation progress bar with <i>determinate</i> progress.
     *
     * @param max max.
     * @param progress progress.
     */
    public void showProgressBar(int max, int progress) {
        textInfo.setVisibility(GONE);
        // Indeterminate mode is turned off first so that max and progress are shown; for example
        // max 200 with progress 50 draws a quarter-filled bar.
        progressBar.setIndeterminate(false);
        progressBar.setMax(max);
        progressBar.setProgress(progress);
        progressBar.setVisibility(VISIBLE);
        setPartnerViewVisibility(GONE);
        setVisibility(VISIBLE);
    }

    /**
     * Shows {@link TextView}.
     *
     * @param resId resource id of the {@link CharSequence} value.
     */
    public void showTextView(int resId) {
        // The resource text is read when this is called, so a later locale change does not update
        // text already shown.
        showTextView(getResources().getText(resId));
    }

    public void showTextView(CharSequence t) {
        textInfo.setText(t);
        showTextView();
    }

    /**
     * Shows {@link TextView} only. If you do not want to show progress bar, this method is more appropriate
     * instead of calling {@link #showProgressBarAndTextView(boolean, CharSequence)} with {@code "t"} is {@code null} and
     * {@code "indeterminate"} is {@code false}.
     */
    public void showTextView() {
        // Only the text is shown; the progress bar is removed from layout with GONE rather than
        // INVISIBLE so it takes no space.
        progressBar.setVisibility(GONE);
        textInfo.setVisibility(VISIBLE);
        setPartnerViewVisibility(GONE);
        setVisibility(VISIBLE);
    }

    /**
     * Shows animation progress bar with <i>indeterminate</i> progress, plus extra information.
     * Normally, the extra information may be something like "Loading ... Please wait ..".
     *
     * @param resId resource id of the {@link CharSequence} to pass to {@link #showProgressBarAndTextView(CharSequence)}.
     */
    public void showProgressBarAndTextView(int resId) {
        // Same as the CharSequence overload with indeterminate progress; the resource is resolved
        // once here.
        showProgressBarAndTextView(getResources().getText(resId));
    }

    /**
     * Shows animation progress bar with <i>indeterminate</i> progress, plus extra information.
     * Normally, the extra information may be something like "Loading ... Please wait ..".
     *
     * @param t extra information.
     */
    public void showProgressBarAndTextView(CharSequence t) {
        showProgressBarAndTextView(true, t);
    }

    /**
     * Shows animation progress bar plus extra information. Normally, the extra information may be something like "Loading ... Please wait ..".
     *
     * @param indeterminate indeterminate or not?
     * @param t extra information.
     * @see #showProgressBarAndTextView(int, int, CharSequence)
     * @see #showProgressBarAndTextView(CharSequence)
     * @see ProgressBar#setIndeterminate(boolean)
     * @see ProgressBar#isIndeterminate()
     */
    public void showProgressBarAndTextView(boolean indeterminate, CharSequence t) {
        // Unlike showProgressBar, this sets the indeterminate flag but leaves any max and progress
        // from earlier calls on the bar.
        progressBar.setIndeterminate(indeterminate);
        progressBar.setVisibility(VISIBLE);
        textInfo.setText(t);
        textInfo.setVisibility(VISIBLE);
        setPartnerViewVisibility(GONE);
        setVisibility(VISIBLE);
    }

    /**
     * Shows progress bar with <i>determinate</i> progress, plus extra information. Normally, the extra information
     * may be something like "Loading ... Please wait ..".
     *
     * @param max max.
     * @param progress progress.
     * @param resId resource id of the {@link CharSequence} to pass to {@link #showProgressBarAndTextView(int, int, CharSequence)}.
     */
    public void showProgressBarAndTextView(int max, int progress, int resId) {
        showProgressBarAndTextView(max, progress, getResources().getText(resId));
    }

    /**
     * Shows progress bar with <i>determinate</i> progress, plus extra information. Normally, the extra information
     * may be something like "Loading ... Please wait ..".
     *
     * @param max max.
     * @param progress progress.
     * @param t extra information.
     * @see #showProgressBarAndTextView(int, int, int)
     * @see #showProgressBarAndTextView(CharSequence)
     */
    public void showProgressBarAndTextView(int max, int progress, CharSequence t) {
        // Both the bar and the text stay visible here, so the text can describe the determinate
        // progress, such as a step count.
        progressBar.setIndeterminate(false);
        progressBar.setMax(max);
        progressBar.setProgress(progress);
        progressBar.setVisibility(VISIBLE);
        textInfo.setText(t);
        textInfo.setVisibility(VISIBLE);
        setPartnerViewVisibility(GONE);
        setVisibility(VISIBLE);
    }

    /**
     * Hides this view, and makes its partner show instead.
     */
    public void hide() {
        // The reverse of the show methods: this view is removed from layout and the partner, if
        // any, is made visible again.
        setVisibility(GONE);
        setPartnerViewVisibility(VISIBLE);
    }
}
