/*
 * Builds a cancelable ThemedAlertDialog whose content is a vertical stack: a single-line text
 * field, an "advanced" check box, and a second single-line field that starts hidden and is shown
 * or hidden by the check box. All views are assembled once in create(), which both constructors
 * call, so every setter here works on views that already exist. The OK button, the Cancel button
 * and a cancel of the dialog all report to the one registered OnInputOKEventListener, and OK
 * passes the text of both fields.
 */
package com.welmelin.android.common.widget;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.welmelin.android.common.util.ContextUtils;

import org.belrito.android.R;

/**
 * Dialog with an input field and an optional, advanced XSI actions path field.
 */
public class InputDialog
{
    /**
     * Read at click time, not at build time, so a listener set or replaced after construction
     * still receives the events; while it is null, clicks and cancels are ignored.
     */
    private OnInputOKEventListener listener;

    private EditText editText;

    private EditText xsiActionsEditText;

    private CheckBox advancedCheckBox;

    private ThemedAlertDialog dialog;

    private Object tag;

    public InputDialog(Context ctx, String title, String message)
    {
        create(ctx, title, message, 0, 0);
    }

    public InputDialog(Context ctx, int titleResId, int messageResId)
    {
        create(ctx, null, null, titleResId, messageResId);
    }

    public void setOnInputOKEventListener(OnInputOKEventListener listener)
    {
        this.listener = listener;
    }

    public void setText(String text)
    {
        this.editText.setText(text);
    }

    public void setXsiActionsPath(String xsiActionsPath)
    {
        this.xsiActionsEditText.setText(xsiActionsPath);
    }

    // This just remove ui components from view
    public void hideAdvancedLogin(boolean hideAdvanced)
    {
        // Only hides: passing false leaves the current visibility untouched, so it cannot bring
        // back views hidden by an earlier call with true.
        if (hideAdvanced == true) {
            this.xsiActionsEditText.setVisibility(View.GONE);
            this.advancedCheckBox.setVisibility(View.GONE);
        }
    }

    public void setTag(Object obj)
    {
        tag = obj;
    }

    public Object getTag()
    {
        return tag;
    }

    public Dialog getDialog()
    {
        return dialog;
    }

    public void show()
    {
        dialog.show();
    }

    public void dismiss()
    {
        dialog.dismiss();
    }
    
    public void dissmissKeyboard()
    {
        // Both fields live in the same dialog window and share its window token, so the keyboard
        // is hidden even when the second field has focus.
        InputMethodManager imm = (InputMethodManager)dialog.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);        
    }

    private Dialog create(final Context ctx, String title, String message, int titleResId, int messageResId)
    {
        ThemedAlertDialog.Builder builder = new ThemedAlertDialog.Builder(ctx);

        // A resource id of 0 selects the string overload; for example new InputDialog(ctx,
        // "Title", "Msg") reaches here with titleResId 0 and sets "Title" directly.
        if (titleResId == 0) {
            builder.setTitle(title);
        } else {
            builder.setTitle(titleResId);
        }

        if (messageResId == 0) {
            builder.setMessage(message);
        } else {
            builder.setMessage(messageResId);
        }

        // Lets the back key cancel the dialog, which reaches the cancel listener attached below
        // and so calls onInputCancel.
        builder.setCancelable(true);

        editText = new EditText(ctx);
        editText.setRawInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        editText.setSingleLine();

        advancedCheckBox = new CheckBox(ctx);
        advancedCheckBox.setText(R.string.advanced);
        // The check box is the only control here that shows the second field; its listener runs
        // only on toggles after create() has returned, by which time xsiActionsEditText below is
        // assigned.
        advancedCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                if (isChecked == true) {
                    xsiActionsEditText.setVisibility(View.VISIBLE);
                } else {
                    xsiActionsEditText.setVisibility(View.GONE);
                }
            }
            
        });
        
        xsiActionsEditText = new EditText(ctx);
        xsiActionsEditText.setRawInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        xsiActionsEditText.setSingleLine();
        xsiActionsEditText.setVisibility(View.GONE);
        xsiActionsEditText.setHint(R.string.xsi_actions_path_hint);

        LinearLayout content = new LinearLayout(ctx);
        content.setOrientation(LinearLayout.VERTICAL);

        LinearLayout.LayoutParams iparams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        iparams.bottomMargin = ContextUtils.translateDimensionToPixels(ctx, R.dimen.viewOffsetMedium);

        content.addView(editText, iparams);
        content.addView(advancedCheckBox, iparams);
        content.addView(xsiActionsEditText, iparams);

        builder.setContentView(content);

        // ThemedAlertDialog dismisses on a button only when that button has no listener; because
        // one is set here, pressing OK or Cancel leaves the dialog shown until dismiss() is
        // called.
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                // Both texts are read at click time; the second is returned even while its field
                // is hidden, for example a value given through setXsiActionsPath().
                if (listener != null) {
                    listener.onInputOK(InputDialog.this,
                            editText.getText().toString(), xsiActionsEditText.getText().toString());
                }
            }
        });

        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                if (listener != null) {
                    listener.onInputCancel(InputDialog.this);
                }
            }
        });

        // The cancel listener is attached after build() and replaces the null one the builder
        // installed, because this class never calls the builder's setOnCancelListener.
        dialog = builder.build();

        dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialog)
            {
                if (listener != null) {
                    listener.onInputCancel(InputDialog.this);
                }
            }
        });

        // Consumes the search key by returning true, so that key has no effect while the dialog is
        // up; every other key falls through to normal handling.
        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                switch (keyCode) {
                    case KeyEvent.KEYCODE_SEARCH:
                        return true;
                    default:
                        return false;
                }
            }
        });

        return dialog;
    }

    public interface OnInputOKEventListener
    {
        void onInputOK(InputDialog advancedLoginDialog, String loginPath, String xsiActionsPath);

        void onInputCancel(InputDialog advancedLoginDialog);
    }
}
