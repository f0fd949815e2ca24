/*
 * Provides a themed Dialog whose layout is assembled in code by the nested Builder, stacked
 * vertically: an optional title with a coloured rule under it, an optional message, an optional
 * caller view and an optional button bar. build() must create the dialog before createContent()
 * runs, because content creation stores the title, message and footer views in the dialog's fields
 * and registers the dialog itself as the click listener of each button. Each shown button has its
 * id replaced by one of Dialog's BUTTON_ constants, and onClick() uses that id to route the click
 * to the matching stored listener.
 */
package com.welmelin.android.common.widget;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welmelin.android.common.util.ContextUtils;

import org.belrito.android.R;

/**
 * A dialog component utilizing the application theme.
 */
public class ThemedAlertDialog extends Dialog implements View.OnClickListener
{
    /**
     * Set by the Builder; when the listener for a button is null, a click on that button dismisses
     * the dialog instead.
     */
    private DialogInterface.OnClickListener positiveListener;

    private DialogInterface.OnClickListener negativeListener;

    private DialogInterface.OnClickListener neutralListener;

    /**
     * Set by setView() or by Builder.build(); the title, message and footer fields are filled only
     * by the Builder and stay null when that part is absent.
     */
    private LinearLayout content;

    private LinearLayout footer;

    private LinearLayout title;

    private TextView message;

    public ThemedAlertDialog(Context context)
    {
        super(context, R.style.Dialog_Alert_Light);

    }

    public void setNegativeListener(DialogInterface.OnClickListener negativeListener)
    {
        this.negativeListener = negativeListener;
    }

    public void setNeutralListener(DialogInterface.OnClickListener neutralListener)
    {
        this.neutralListener = neutralListener;
    }

    public void setPositiveListener(DialogInterface.OnClickListener positiveListener)
    {
        this.positiveListener = positiveListener;
    }

    protected ThemedAlertDialog(Context context, int theme)
    {
        super(context, theme);
    }

    /**
     * An alternative to the Builder: wraps the given view in a plain LinearLayout with full width
     * and wrapped height, with no title, message or buttons.
     */
    protected ThemedAlertDialog(Context context, View contentView)
    {
        super(context, R.style.Dialog_Alert_Light);
        setView(contentView);
    }

    protected void setView(View contentView)
    {
        content = new LinearLayout(getContext());
        LinearLayout.LayoutParams contentParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        content.addView(contentView, contentParams);
        setContentView(content);
    }

    @Override
    public void onClick(View v)
    {
        // The ids were set by Builder.createFooter() to BUTTON_POSITIVE, BUTTON_NEUTRAL or
        // BUTTON_NEGATIVE (-1, -3 and -2 in DialogInterface); any other id matches no case and
        // does nothing.
        int whichButton = v.getId();

        switch (whichButton) {
        case BUTTON_POSITIVE:
            if (positiveListener != null) {
                // When a listener is present the dialog is not dismissed here; it stays shown
                // unless the listener or its caller dismisses it.
                positiveListener.onClick(this, whichButton);
            } else {
                dismiss();
            }
            break;

        case BUTTON_NEUTRAL:
            if (neutralListener != null) {
                neutralListener.onClick(this, whichButton);
            } else {
                dismiss();
            }
            break;

        case BUTTON_NEGATIVE:
            if (negativeListener != null) {
                negativeListener.onClick(this, whichButton);
            } else {
                dismiss();
            }
            break;
        }
    }

    public static class Builder
    {
        private Context ctx;

        private String messageText;

        private CharSequence titleText;

        /**
         * Both default to false, so a built dialog ignores the back key and outside touches unless
         * setCancelable(true) or setCanceledOnTouchOutside(true) was called.
         */
        private boolean isCancelable = false;

        private boolean isCanceledOnTouchOutside = false;

        private View view;

        private int theme = R.style.Dialog_Alert_Light;

        /**
         * -1 marks a button as not requested; any id above -1 shows that button in the footer.
         */
        private int positiveResId = -1;

        private int neutralResId = -1;

        private int negativeResId = -1;

        private boolean isThemeDark = false;

        private DialogInterface.OnClickListener positiveListener;

        private DialogInterface.OnClickListener neutralListener;

        private DialogInterface.OnClickListener negativeListener;

        private DialogInterface.OnCancelListener cancelListener;

        /**
         * Holds the dialog being built so that createContent() and createFooter() can write into
         * it; it is replaced on each build() call.
         */
        ThemedAlertDialog dialog = null;

        public Builder(Context context)
        {
            ctx = context;
        }

        public ThemedAlertDialog build()
        {

            // Created first, with the chosen theme, because createContent() below assigns
            // dialog.title, dialog.message and dialog.footer and passes the dialog as the buttons'
            // click listener.
            dialog = new ThemedAlertDialog(ctx, theme);

            dialog.content = createContent();
            dialog.setContentView(dialog.content);

            dialog.setPositiveListener(positiveListener);
            dialog.setNeutralListener(neutralListener);
            dialog.setNegativeListener(negativeListener);
            dialog.setOnCancelListener(cancelListener);
            dialog.setCancelable(isCancelable);
            dialog.setCanceledOnTouchOutside(isCanceledOnTouchOutside);

            return dialog;
        }

        /**
         * @param layout
         *            a view to be used as content for this dialog
         * @return Builder
         */
        public Builder setContentView(View layout)
        {
            view = layout;
            return this;
        }

        public Builder setThemeDark()
        {
            theme = R.style.Dialog_Alert;
            isThemeDark = true;
            return this;
        }

        public Builder setThemeDefault()
        {
            theme = R.style.Dialog_Alert_Light;
            isThemeDark = false;
            return this;
        }

        public boolean isThemeDark()
        {
            return isThemeDark || theme == R.style.Dialog_Alert;
        }

        public Builder setTitle(CharSequence title)
        {
            titleText = title;
            return this;
        }

        public Builder setTitle(int resid)
        {
            // Resolved to text at once, so after this call the title behaves as if it had been set
            // through the CharSequence overload.
            titleText = ctx.getString(resid);
            return this;
        }

        public Builder setCancelable(boolean flag)
        {
            isCancelable = flag;
            return this;
        }

        public Builder setCanceledOnTouchOutside(boolean flag)
        {
            isCanceledOnTouchOutside = flag;
            return this;
        }

        public Builder setMessage(String string)
        {
            messageText = string;
            return this;
        }

        public Builder setMessage(int resid)
        {
            // A negative id leaves the previous message unchanged; for example, setMessage(-1)
            // after setMessage("Hi") keeps "Hi".
            if (resid > -1) {
                messageText = ctx.getString(resid);
            }
            return this;
        }

        public Builder setPositiveButton(int resid, DialogInterface.OnClickListener listener)
        {
            positiveResId = resid;
            positiveListener = listener;
            return this;
        }

        public Builder setNeutralButton(int resid, DialogInterface.OnClickListener listener)
        {
            neutralResId = resid;
            neutralListener = listener;
            return this;
        }

        public Builder setNegativeButton(int resid, DialogInterface.OnClickListener listener)
        {
            negativeResId = resid;
            negativeListener = listener;
            return this;
        }

        public Builder setOnCancelListener(DialogInterface.OnCancelListener listener)
        {
            cancelListener = listener;
            return this;
        }

        private LinearLayout createContent()
        {
            LinearLayout content = new LinearLayout(ctx);
            content.setOrientation(LinearLayout.VERTICAL);

            // Empty or null text skips the whole title block and leaves dialog.title null; the
            // dark-theme check picks the inverse text appearance for the dark style.
            if (!TextUtils.isEmpty(titleText)) {
                LinearLayout title = dialog.title = new LinearLayout(ctx);
                title.setOrientation(LinearLayout.VERTICAL);

                TextView titleTextView = new TextView(ctx);
                titleTextView.setText(titleText);
                if (isThemeDark()) {
                    titleTextView.setTextAppearance(ctx, R.style.TextAppearance_Inverse_DialogTitle);
                } else {
                    titleTextView.setTextAppearance(ctx, R.style.TextAppearance_DialogTitle);
                }

                int titleOffset = ContextUtils.translateDimensionToPixels(ctx, R.dimen.viewOffsetMedium);
                titleTextView.setPadding(titleOffset, titleOffset, titleOffset, titleOffset);
                title.addView(titleTextView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

                View separator = new View(ctx);
                separator.setBackgroundColor(ctx.getResources().getColor(R.color.main_color));
                // The separator is 1.5 density-independent pixels tall, converted to pixels for
                // the current screen.
                title.addView(separator, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, ContextUtils.translateDIPToPixels(
                                ctx, 1.5)));

                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

                content.addView(title, layoutParams);
            }

            if (!TextUtils.isEmpty(messageText)) {
                TextView message = dialog.message = new TextView(ctx);
                message.setText(messageText);
                if (isThemeDark()) {
                    message.setTextAppearance(ctx, R.style.TextAppearance_Inverse_DialogMessage);
                } else {
                    message.setTextAppearance(ctx, R.style.TextAppearance_DialogMessage);
                }

                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                // The large offset is used for the top and bottom margins and as the left padding,
                // while the right side gets only the small offset.
                int messageOffset = ContextUtils.translateDimensionToPixels(ctx, R.dimen.viewOffsetLarge);
                layoutParams.topMargin = messageOffset;
                layoutParams.bottomMargin = messageOffset;
                int messageOffsetFromRightSide = ContextUtils.translateDimensionToPixels(ctx, 
                                R.dimen.viewOffsetSmall);
                layoutParams.gravity = Gravity.TOP;
                message.setPadding(messageOffset, 0, messageOffsetFromRightSide, 0);
                content.addView(message, layoutParams);
            }

            if (view != null) {
                // MATCH_PARENT height with weight 1 lets the caller's view take the vertical space
                // left after the title, message and footer, with small side margins.
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
                layoutParams.leftMargin = ContextUtils.translateDimensionToPixels(ctx, R.dimen.viewOffsetSmall);
                layoutParams.rightMargin = ContextUtils.translateDimensionToPixels(ctx, R.dimen.viewOffsetSmall);
                layoutParams.weight = 1.0f;
                content.addView(view, layoutParams);
            }

            // Null when no button was requested; in that case no footer is added and dialog.footer
            // stays null.
            LinearLayout footer = dialog.footer = createFooter();
            if (footer != null) {
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                layoutParams.gravity = Gravity.BOTTOM;
                content.addView(footer, layoutParams);
            }

            // Applied to the whole stack, so a dialog with short text is still at least
            // minDialogWidth wide.
            int minimumWidth = ContextUtils.translateDimensionToPixels(ctx, R.dimen.minDialogWidth);
            content.setMinimumWidth(minimumWidth);

            return content;
        }

        private LinearLayout createFooter()
        {
            LinearLayout l = null;

            // The bar is inflated when any id or listener was given, but a button is set up only
            // when its id is above -1, so a listener given without an id inflates the bar without
            // setting up any button.
            if (positiveResId != -1 || positiveListener != null || neutralResId != -1 || neutralListener != null
                            || negativeResId != -1 || negativeListener != null) {
                // Inflated with a null parent; the bar's layout parameters come from
                // createContent() when it is added.
                l = (LinearLayout) ((LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(
                                R.layout.dialog_button_bar, null);

                if (positiveResId > -1) {
                    Button b = (Button) l.findViewById(R.id.button_positive);
                    // Replacing the layout id with the Dialog constant is what lets onClick()
                    // identify the button; the later lookups still work because each one searches
                    // for a different, unchanged id.
                    b.setId(Dialog.BUTTON_POSITIVE);
                    b.setText(ctx.getString(positiveResId));
                    b.setVisibility(View.VISIBLE);
                    b.setOnClickListener(dialog);
                }

                if (neutralResId > -1) {
                    // separator1 appears only when both the positive and the neutral button are
                    // shown, and separator2 appears before the negative button when either of the
                    // other two is shown. For example, positive plus negative leaves separator1 as
                    // inflated and shows separator2.
                    if (positiveResId > -1) {
                        View v = l.findViewById(R.id.separator1);
                        v.setVisibility(View.VISIBLE);
                    }

                    Button b = (Button) l.findViewById(R.id.button_neutral);
                    b.setId(Dialog.BUTTON_NEUTRAL);
                    b.setText(ctx.getString(neutralResId));
                    b.setVisibility(View.VISIBLE);
                    b.setOnClickListener(dialog);
                }

                if (negativeResId > -1) {
                    if (positiveResId > -1 || neutralResId > -1) {
                        View v = l.findViewById(R.id.separator2);
                        v.setVisibility(View.VISIBLE);
                    }

                    Button b = (Button) l.findViewById(R.id.button_negative);
                    b.setId(Dialog.BUTTON_NEGATIVE);
                    b.setText(ctx.getString(negativeResId));
                    b.setVisibility(View.VISIBLE);
                    b.setOnClickListener(dialog);
                }
            }

            return l;
        }
    }
}
