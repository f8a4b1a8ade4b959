/*
 * Builds every dialog kind the app needs (alert, spinner, determinate progress, text input, date
 * and time pickers) as one retained DialogFragment driven by its arguments Bundle. A Builder,
 * obtained from a static factory or DialogMode.getDialog, collects strings and flags, and build()
 * packs them under the ARG_ keys, stores the tag and wires a listener. When the framework calls
 * onCreateDialog, the stored mode name picks a private builder method that reads the same keys
 * back. Every button, picker or editor result funnels through onClick(int) to the DialogListener,
 * and the chosen value is left in mText for getText(). Progress is held in mProgress, saved with
 * the instance state and pushed to the bar by updateProgress.
 */
package com.ralvadex.ui;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.ralvadex.common.R;
import com.ralvadex.ui.helper.Dialogs;
import com.ralvadex.util.Constants;
import com.ralvadex.util.LogUtil;
import com.ralvadex.util.TextUtil;

import java.util.Calendar;

/**
 * Lazy unification for all kinds of dialogs you need in your application.
 * Use {@link Builder} object to build a dialog.
 * Clicks, cancels and dismisses are reported through {@link DialogListener}.
 * The fragment instance is retained across configuration changes.
 */
public class BaseDialog extends DialogFragment {
    /**
     * Used only by the lifecycle debug logs; the other log calls use LogUtil.getTag() instead.
     */
    private static final String TAG = BaseDialog.class.getSimpleName();

    /**
     * Keys shared by Builder.build, which writes them, and the private builder methods, which read
     * them back; build writes a key only when its builder value is non-null, except mode and
     * cancelable, which it always writes.
     */
    public static final String ARG_MESSAGE = "arg_message";
    public static final String ARG_HINT = "arg_hint";
    public static final String ARG_POSITIVE_TXT = "arg_positive";
    public static final String ARG_NEUTRAL_TXT = "arg_neutral";
    public static final String ARG_NEGATIVE_TXT = "arg_negative";
    public static final String ARG_TITLE = "arg_title";
    /**
     * Holds DialogMode.name(); onCreateDialog and getMode turn it back with valueOf, so renaming
     * an enum constant changes the stored string and how it is parsed.
     */
    protected static final String ARG_DIALOG_MODE = "arg_mode";
    public static final String ARG_PAYLOAD = "arg_payload";
    /**
     * Written as a long only when setOperationId received a non-null id.
     */
    public static final String ARG_OPERATION = "arg_operation";
    public static final String ARG_CANCELABLE = "arg_cancel";
    /**
     * Passed unchanged to EditText.setInputType, and only in text mode.
     */
    public static final String ARG_INPUT_TYPE = "arg_input_type";

    // Interface to communicate click result
    protected DialogListener mListener = null;

    // buffer variable in case we need some text
    protected String mText = null;
    // tag dialog has been attached to
    protected String mTag = null;
    // saved progress, to get rotation of progress dialogs working
    protected int mProgress = 0;

    /**
     * Assigned only by buildDeterminateProgressDialog, so in every other mode it stays null and
     * updateProgress just records the value.
     */
    private ProgressBar pb;

    /**
     * Copied from the Builder by build and not placed in the arguments Bundle, so only the
     * instance field carries it.
     */
    protected boolean allowMultiple = true;

    /**
     * Each factory presets the mode only; the caller must still call setTag before build or show.
     * MODE_PROG_DET has no factory here and is reached through DialogMode.getDialog.
     */
    public static Builder text(FragmentActivity context) {
        return new Builder(context).setMode(DialogMode.MODE_TEXT);
    }

    public static Builder alert(FragmentActivity context) {
        return new Builder(context).setMode(DialogMode.MODE_ALERT);
    }

    public static Builder progress(FragmentActivity context) {
        return new Builder(context).setMode(DialogMode.MODE_PROG_INDET);
    }

    public static Builder date(FragmentActivity context) {
        return new Builder(context).setMode(DialogMode.MODE_DATE);
    }

    public static Builder time(FragmentActivity context) {
        return new Builder(context).setMode(DialogMode.MODE_TIME);
    }

    /**
     * Whether this dialog may be shown while another dialog of the same type is shown.
     *
     * @return true if multiple instances are allowed
     */
    public boolean isMultipleAllowed() {
        return allowMultiple;
    }

    /**
     * Set by build, then overwritten in onCreateDialog by getTag() or by the tag saved in the
     * instance state.
     */
    public String getDialogTag() {
        return mTag;
    }

    /**
     * Callback to notify listener clicked on this dialog.
     */
    public interface DialogListener {
        /**
         * choice carries the DialogInterface button constant: the alert passes the framework's
         * which, the other modes pass BUTTON_POSITIVE or BUTTON_NEGATIVE.
         */
        public void onClick(BaseDialog dialog, int choice);

        public void onCancel(BaseDialog dialog);

        public void onDismiss(BaseDialog dialog);
    }

    @Override
    public void onAttach(Context ctx) {
        Log.d(TAG, "BaseDialog onAttach:" + getDialogTag() + ": " + ctx.getClass());
        super.onAttach(ctx);
        // Replaces the listener that build may have set whenever the host implements
        // DialogListener. Because the instance is retained, a rotation reattaches it to the new
        // activity here; if that context is not a listener, the previous mListener is kept.
        if (ctx instanceof DialogListener) {
            mListener = (DialogListener) ctx;
        } else {
            Log.w(LogUtil.getTag(), "Dialog " + mTag + " attached to non-listener: " + ctx.getClass());
        }
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        Log.d(TAG, "BaseDialog onCancel:" + getDialogTag());
        // DialogFragment follows a cancel with a dismiss, so one back press can reach the listener
        // as onCancel and then onDismiss.
        super.onCancel(dialog);
        if (mListener != null)
            mListener.onCancel(BaseDialog.this);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        Log.d(TAG, "BaseDialog onDismiss:" + getDialogTag());
        super.onDismiss(dialog);
        if (mListener != null)
            mListener.onDismiss(this);
    }

    /**
     * Single route for all user results; a listener that needs the entered text, date or time
     * reads getText() from the passed dialog during this call.
     */
    public void onClick(int which) {
        Log.d(LogUtil.getTag(), "Click received: " + which + " on " + getDialogTag());
        if (mListener != null) {
            mListener.onClick(BaseDialog.this, which);
        } else {
            Log.w(LogUtil.getTag(), "No dialog click listener. Most likely it's wrong.");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retaining the instance keeps mListener, mText, mProgress and pb across configuration
        // changes; onDestroyView depends on this flag.
        setRetainInstance(true);
    }

    /*
     * Modes available
     */
    public enum DialogMode {
        /**
         * MODE_PROG_DET shows a layout with a progress bar and one button, while MODE_PROG_INDET
         * shows a spinner with no buttons.
         */
        MODE_ALERT, MODE_PROG_DET, MODE_PROG_INDET, MODE_TEXT, MODE_DATE, MODE_TIME;

        /**
         * Gives the same result as the static factories, for callers that hold a mode value.
         */
        public Builder getDialog(FragmentActivity context) {
            Builder builder = new Builder(context);
            builder.setMode(this);
            return builder;
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The result of this call is discarded; the no-mode path below calls super again for the
        // dialog it returns.
        super.onCreateDialog(savedInstanceState);

        // The fragment tag comes first; a tag saved by onSaveInstanceState overrides it when
        // present.
        mTag = getTag();
        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey("tag")) {
                mTag = savedInstanceState.getString("tag");
            }

            // The restored value must be set before the switch, because
            // buildDeterminateProgressDialog seeds the bar from mProgress.
            if (savedInstanceState.containsKey("progress")) {
                mProgress = savedInstanceState.getInt("progress");
            }
        }
        Dialog dialog = null;
        Bundle args = getArguments();
        // Without a mode the plain framework Dialog is used, and in that case the cancelable flag
        // is still applied below whenever args is non-null.
        if (args == null || !args.containsKey(ARG_DIALOG_MODE)) {
            dialog = super.onCreateDialog(savedInstanceState);
        } else {
            DialogMode mode = DialogMode.valueOf(args.getString(ARG_DIALOG_MODE));
            switch (mode) {
                case MODE_ALERT:
                    dialog = buildAlertDialog(args);
                    break;
                case MODE_PROG_DET:
                    dialog = buildDeterminateProgressDialog(args);
                    break;
                case MODE_PROG_INDET:
                    dialog = buildProgressDialog(args);
                    break;
                case MODE_TEXT:
                    dialog = buildTextDialog(args);
                    break;
                case MODE_DATE:
                    dialog = buildDateDialog(args);
                    break;
                case MODE_TIME:
                    dialog = buildTimeDialog(args);
                    break;
                default:
                    break;
            }
        }
        // One flag controls both the back key and outside touches; a Bundle that lacks the key,
        // because it was not made by build, defaults to cancelable.
        if (args != null) {
            dialog.setCancelable(args.getBoolean(ARG_CANCELABLE, true));
            dialog.setCanceledOnTouchOutside(args.getBoolean(ARG_CANCELABLE, true));
        }
        return dialog;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saves getTag(), the framework's tag, rather than mTag.
        outState.putString("tag", getTag());
        outState.putInt("progress", mProgress);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onDestroyView() {
        // Clear the dismiss message of a retained dialog
        if (getDialog() != null && getRetainInstance())
            getDialog().setDismissMessage(null);

        super.onDestroyView();
    }

    // -------------------------------------------------------
    // Private dialog builders
    // -------------------------------------------------------
    private Dialog buildDateDialog(Bundle args) {
        // The start date is the payload's EX_DATE in epoch millis when present, otherwise the
        // current time.
        Bundle payload = args.getBundle(ARG_PAYLOAD);
        long now = System.currentTimeMillis();
        if (payload != null) {
            now = payload.getLong(Constants.EX_DATE, now);
        }
        Calendar nowCal = Calendar.getInstance();
        nowCal.setTimeInMillis(now);
        DatePickerDialog dialog = new DatePickerDialog(getActivity(), new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {

                // Starts from the current moment and replaces only year, month and day, so the
                // time of day at the moment of picking stays. Picking 5 March at 14:30:12 yields
                // the millis of 5 March 14:30:12 local time. Months stay 0-based as the picker
                // reports them.
                Calendar calendar = Calendar.getInstance();
                calendar.set(Calendar.YEAR, year);
                calendar.set(Calendar.MONTH, monthOfYear);
                calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                // The result is the decimal string of epoch millis, so the listener has to parse
                // it back into a long.
                mText = Long.toString(calendar.getTimeInMillis());
                onClick(DatePickerDialog.BUTTON_POSITIVE);
            }
        }, nowCal.get(Calendar.YEAR), nowCal.get(Calendar.MONTH), nowCal.get(Calendar.DAY_OF_MONTH));
        dialog.setTitle(args.getString(ARG_TITLE));
        return dialog;
    }

    private Dialog buildTimeDialog(Bundle args) {

        Bundle payload = args.getBundle(ARG_PAYLOAD);
        // The hour and minute default to now, and the payload can override each of them
        // independently.
        Calendar calendar = Calendar.getInstance();
        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        int minute = calendar.get(Calendar.MINUTE);
        if (payload != null) {
            hour = payload.getInt(Constants.EX_HOUR, hour);
            minute = payload.getInt(Constants.EX_MINUTE, minute);
        }
        // Whether the picker shows 24-hour or AM/PM follows the device setting read through
        // DateFormat.
        TimePickerDialog dialog = new TimePickerDialog(getActivity(), new TimePickerDialog.OnTimeSetListener() {

            @Override
            public void onTimeSet(TimePicker view, int hourOfDay, int minute) {

                // The values are not zero-padded, so picking 9:05 gives "9:5" and 14:30 gives
                // "14:30".
                mText = hourOfDay + ":" + minute;
                onClick(TimePickerDialog.BUTTON_POSITIVE);
            }
        }, hour, minute, DateFormat.is24HourFormat(getActivity()));

        dialog.setTitle(args.getString(ARG_TITLE));
        return dialog;
    }

    private Dialog buildTextDialog(Bundle args) {
        // Uses the app layout text_dialog, which must contain et_text, button_ok and
        // button_cancel.
        Dialog dg = new Dialog(getActivity());
        dg.setContentView(R.layout.text_dialog);
        final EditText et = (EditText) dg.findViewById(R.id.et_text);
        et.setGravity(Gravity.CENTER_HORIZONTAL);
        et.setPadding(10, 5, 10, 0);
        et.setBackground(null);
        final Button ok = (Button) dg.findViewById(R.id.button_ok);
        final Button cancel = (Button) dg.findViewById(R.id.button_cancel);
        if (args.containsKey(ARG_HINT)) {
            et.setHint(args.getString(ARG_HINT));
        }
        if (args.containsKey(ARG_INPUT_TYPE)) {
            et.setInputType(args.getInt(ARG_INPUT_TYPE));
        }
        if (args.containsKey(ARG_MESSAGE)) {
            // A prefilled value reaches mText untrimmed; only after an edit does afterTextChanged
            // store the trimmed text, so an untouched " a " is returned with its spaces.
            mText = args.getString(ARG_MESSAGE);
            et.setText(mText);
        }

        // Selecting everything before focusing lets the first keystroke replace the prefilled
        // text.
        et.selectAll();
        et.requestFocus();

        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                BaseDialog.this.onClick(DialogInterface.BUTTON_POSITIVE);
            }
        });
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                BaseDialog.this.onClick(DialogInterface.BUTTON_NEGATIVE);
            }
        });

        et.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Keeps mText current so that a positive click reports the latest trimmed text
                // without reading the view.
                mText = s.toString().trim();
            }
        });

        // A null event comes from soft-keyboard action buttons such as Done; both cases go through
        // ok.performClick so they follow the same path as tapping OK.
        et.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                /*
                 * If there is no key event or the key is the "enter" button
                 */
                if ((event == null) || (event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
                    // Perform action on key press
                    ok.performClick();
                    return true;
                }
                return false;
            }
        });
        return dg;
    }

    private Dialog buildDeterminateProgressDialog(Bundle args) {
        // Uses the app layout download_progress_dialog with no title bar, and ARG_MESSAGE fills
        // the tv_file_name text.
        Dialog dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.download_progress_dialog);

        TextView text = (TextView) dialog.findViewById(R.id.tv_file_name);
        // The bar is stored in the field so updateProgress can drive it, and it is seeded from
        // mProgress so restored progress shows at once after recreation.
        pb = (ProgressBar) dialog.findViewById(R.id.progressBar1);
        Button laterButton = (Button) dialog.findViewById(R.id.bt_later);
        text.setText(args.getString(ARG_MESSAGE));
        pb.setProgress(mProgress);
        // The only button reports BUTTON_POSITIVE, so a listener has to use getMode() to tell it
        // apart from an OK in the other modes.
        laterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BaseDialog.this.onClick(DialogInterface.BUTTON_POSITIVE);
            }
        });
        return dialog;
    }

    private Dialog buildProgressDialog(Bundle args) {
        // The spinner has no buttons, so only cancel and dismiss reach the listener in this mode.
        ProgressDialog dialog = new ProgressDialog(getActivity(), ProgressDialog.STYLE_SPINNER);
        if (args.containsKey(ARG_MESSAGE)) {
            dialog.setMessage(args.getString(ARG_MESSAGE));
        }
        return dialog;
    }

    private Dialog buildAlertDialog(Bundle args) {
        Log.d(LogUtil.getTag(), "In buildAlertDialog");
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        String message = args.getString(ARG_MESSAGE);
        String title = args.getString(ARG_TITLE);
        boolean hasPositive = args.containsKey(ARG_POSITIVE_TXT);
        boolean hasNeutral = args.containsKey(ARG_NEUTRAL_TXT);
        boolean hasNegative = args.containsKey(ARG_NEGATIVE_TXT);
        // A custom TextView replaces the standard title so its color, size and padding can be set;
        // with no ARG_TITLE it shows empty text.
        TextView pp = new TextView(builder.getContext());
        Log.d(LogUtil.getTag(), "In buildAlertDialog title " + title);
        pp.setText(title);
        pp.setPadding(10, 80, 10, 20);
        pp.setGravity(Gravity.CENTER);

        pp.setTextColor(getResources().getColor(R.color.branding_color_blue));
        // setPadding takes raw pixels, while setTextSize(20) is in scaled pixels.
        pp.setTextSize(20);
        builder.setCustomTitle(pp);
        builder.setMessage(message);
        // A button is added only when its text key exists; each passes the framework's which,
        // which is BUTTON_POSITIVE, BUTTON_NEGATIVE or BUTTON_NEUTRAL, straight to onClick.
        if (hasPositive) {
            String positive = args.getString(ARG_POSITIVE_TXT);
            builder.setPositiveButton(positive, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    BaseDialog.this.onClick(which);
                }
            });
        }
        if (hasNegative) {
            String negative = args.getString(ARG_NEGATIVE_TXT);
            builder.setNegativeButton(negative, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    BaseDialog.this.onClick(which);
                }
            });
        }
        if (hasNeutral) {
            String neutral = args.getString(ARG_NEUTRAL_TXT);
            builder.setNeutralButton(neutral, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    BaseDialog.this.onClick(which);
                }
            });
        }
        return builder.create();
    }

    /**
     * BaseDialog builder class.
     * {@link #build()} throws a RuntimeException if no tag was specified.
     */
    public static class Builder {
        /**
         * A null field means its key is left out of the arguments, so the matching view keeps its
         * default.
         */
        private DialogMode mMode;
        private String mText;
        private String mHint;
        private String mPositiveText;
        private String mNegativeText;
        private String mNeutralText;
        private String mTitle;
        private Bundle mPayload;
        private Long mOperationId;
        /**
         * Cancelable by default; this flag is always written to the arguments.
         */
        private boolean mCancelable = true;
        private boolean allowMultiple = true;
        private String tag = null;
        private Integer inputType;
        private FragmentActivity context;

        /**
         * The activity resolves string resources, is checked as a listener in build and is passed
         * to Dialogs.show.
         */
        public Builder(FragmentActivity context) {
            this.context = context;
        }

        public Builder setMode(DialogMode mode) {
            this.mMode = mode;
            return this;
        }

        /**
         * The int overloads resolve the resource at once through context.getString, so the Bundle
         * holds plain strings.
         */
        public Builder setText(int textResId) {
            this.mText = context.getString(textResId);
            return this;
        }

        public Builder setText(String text) {
            this.mText = text;
            return this;
        }

        public Builder setOperationId(Long id) {
            this.mOperationId = id;
            return this;
        }

        public Builder setHint(int textResId) {
            this.mHint = context.getString(textResId);
            return this;
        }

        public Builder setHint(String text) {
            this.mHint = text;
            return this;
        }

        public Builder setPositiveButton(int text) {
            this.mPositiveText = context.getString(text);
            return this;
        }

        public Builder setPositiveButton(String text) {
            this.mPositiveText = text;
            return this;
        }

        public Builder setNegativeButton(int text) {
            this.mNegativeText = context.getString(text);
            return this;
        }

        public Builder setNegativeButton(String text) {
            this.mNegativeText = text;
            return this;
        }

        public Builder setNeutralButton(int text) {
            this.mNeutralText = context.getString(text);
            return this;
        }

        public Builder setNeutralButton(String text) {
            this.mNeutralText = text;
            return this;
        }

        public Builder setTitle(int text) {
            this.mTitle = context.getString(text);
            return this;
        }

        public Builder setTitle(String text) {
            this.mTitle = text;
            return this;
        }

        public Builder setPayload(Bundle payload) {
            this.mPayload = payload;
            return this;
        }

        public Builder setCancelable(boolean isCancelable) {
            this.mCancelable = isCancelable;
            return this;
        }

        public Builder setAllowMultiple(boolean allowMultiple) {
            this.allowMultiple = allowMultiple;
            return this;
        }

        public Builder setTag(String tag) {
            this.tag = tag;
            return this;
        }

        public Builder setInputType(int type) {
            this.inputType = type;
            return this;
        }

        /**
         * Create dialog from this builder
         *
         * @return new instance of BaseDialog
         */
        public BaseDialog build() {
            // A tag is required because it names the fragment; build throws when TextUtil.isEmpty
            // reports it empty.
            if (TextUtil.isEmpty(tag))
                throw new RuntimeException("Dialog tag not specified.");

            BaseDialog dialog = new BaseDialog();
            dialog.mTag = this.tag;
            dialog.allowMultiple = this.allowMultiple;
            Bundle args = new Bundle();
            // The mode must have been set, which every factory and DialogMode.getDialog do.
            args.putString(BaseDialog.ARG_DIALOG_MODE, mMode.name());
            if (mPositiveText != null)
                args.putString(BaseDialog.ARG_POSITIVE_TXT, mPositiveText);
            if (mNeutralText != null)
                args.putString(BaseDialog.ARG_NEUTRAL_TXT, mNeutralText);
            if (mNegativeText != null)
                args.putString(BaseDialog.ARG_NEGATIVE_TXT, mNegativeText);
            if (mTitle != null)
                args.putString(BaseDialog.ARG_TITLE, mTitle);
            if (mText != null)
                args.putString(BaseDialog.ARG_MESSAGE, mText);
            if (mHint != null)
                args.putString(BaseDialog.ARG_HINT, mHint);
            if (mPayload != null)
                args.putBundle(BaseDialog.ARG_PAYLOAD, mPayload);
            if (mOperationId != null)
                args.putLong(BaseDialog.ARG_OPERATION, mOperationId);
            if (inputType != null)
                args.putInt(ARG_INPUT_TYPE, inputType);

            args.putBoolean(ARG_CANCELABLE, mCancelable);
            dialog.setArguments(args);
            // Wiring the listener here lets it exist before attachment; onAttach later replaces it
            // if the host implements DialogListener.
            if (!(context instanceof DialogListener)) {
                Log.w(LogUtil.getTag(), "Context is not a dialog listener: " + context.getClass());
            } else {
                dialog.mListener = (DialogListener) context;
            }
            return dialog;
        }

        public BaseDialog show() {
            // Builds first, so the missing-tag exception is thrown here too, then returns whatever
            // Dialogs.show returns.
            return Dialogs.show(context, build());
        }
    }

    public DialogMode getMode() {
        // Reads the mode back from the arguments, so it works only on instances whose arguments
        // contain ARG_DIALOG_MODE, as build always writes.
        return DialogMode.valueOf(getArguments().getString(BaseDialog.ARG_DIALOG_MODE));
    }

    /**
     * Holds epoch millis as text for date mode, "H:M" for time mode and the input for text mode;
     * it stays null when no mode has written it.
     */
    public String getText() {
        return mText;
    }

    public void updateProgress(int progress) {
        // The value is stored first so that onSaveInstanceState persists it, and the visible bar
        // changes only in determinate mode where pb is set.
        mProgress = progress;
        if (pb != null)
            pb.setProgress(progress);
    }
}
