/*
 * Full-screen popup dialpad whose key buttons and two layout containers share one click handler,
 * which reports each key's character to the listener and appends it to a phone-number-formatted
 * text field. show places the popup at the top of the parent view and can prefill digits. dismiss
 * clears the field and hides the cursor before closing, so each opening starts empty unless digits
 * are passed. Taps on the outer container close the popup, while taps on the inner dialer area are
 * absorbed.
 */
package com.belrito.android.common.window;

import android.content.Context;
import android.telephony.PhoneNumberFormattingTextWatcher;
import android.text.Editable;
import android.text.Selection;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;

import org.belrito.android.R;

public class DialpadPopupWindow extends PopupWindow implements View.OnClickListener {

	private Context context;
	private View mainView;
	private View parentView;
	private EditText digitsText;
	private OnDialpadNumberEventListener listener;

    /**
     * Called for each key press with the pressed view and the first character of its tag.
     */
    public interface OnDialpadNumberEventListener {
		public void OnStartTouchDialpadNumber(View v, char number);
	}

	public DialpadPopupWindow(Context context, View parent, OnDialpadNumberEventListener listener) {
		super(context);
		this.context = context;
		this.parentView = parent;
		initView();
		this.listener = listener;
	}

	@SuppressWarnings("deprecation")
	private void initView() {
		mainView = View.inflate(context, R.layout.call_popup, null);
		// Makes the popup's own background fully transparent, while the dial actions panel is set
		// to alpha 80 out of 255 so content behind it shows through.
		getBackground().setAlpha(0);
		setContentView(mainView);
        mainView.findViewById(R.id.call_popup_dial_actions).getBackground().setAlpha(80);
		
		RelativeLayout container = (RelativeLayout)mainView.findViewById(R.id.dialpad_container);
		container.setOnClickListener(this);
		
		LinearLayout dialer = (LinearLayout)mainView.findViewById(R.id.dialpad_dialer);
		// Setting a listener makes the dialer clickable, so taps between keys are consumed here
		// and ignored in onClick instead of reaching the container, which dismisses.
		dialer.setOnClickListener(this);
		
        ImageButton btn1 = (ImageButton) mainView.findViewById(R.id.button1);
        btn1.setOnClickListener(this);
        ImageButton btn2 = (ImageButton) mainView.findViewById(R.id.button2);
        btn2.setOnClickListener(this);
        ImageButton btn3 = (ImageButton) mainView.findViewById(R.id.button3);
        btn3.setOnClickListener(this);
        ImageButton btn4 = (ImageButton) mainView.findViewById(R.id.button4);
        btn4.setOnClickListener(this);
        ImageButton btn5 = (ImageButton) mainView.findViewById(R.id.button5);
        btn5.setOnClickListener(this);
        ImageButton btn6 = (ImageButton) mainView.findViewById(R.id.button6);
        btn6.setOnClickListener(this);
        ImageButton btn7 = (ImageButton) mainView.findViewById(R.id.button7);
        btn7.setOnClickListener(this);
        ImageButton btn8 = (ImageButton) mainView.findViewById(R.id.button8);
        btn8.setOnClickListener(this);
        ImageButton btn9 = (ImageButton) mainView.findViewById(R.id.button9);
        btn9.setOnClickListener(this);
        ImageButton buttonstar = (ImageButton) mainView.findViewById(R.id.buttonstar);
        buttonstar.setOnClickListener(this);
        ImageButton button0 = (ImageButton) mainView.findViewById(R.id.button0);
        button0.setOnClickListener(this);
        ImageButton buttonpound = (ImageButton) mainView.findViewById(R.id.buttonpound);
        buttonpound.setOnClickListener(this);

		setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
		setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
		setTouchable(true);
        setFocusable(true);

		digitsText = (EditText)mainView.findViewById(R.id.call_popup_digitsText);
		// The cursor is hidden by dismiss and shown again once the field is tapped.
		digitsText.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v)
			{
				digitsText.setCursorVisible(true);
			}
		});
		
		// After the formatter rewrites the text, the selection is reapplied at the field's current
		// selection end.
		digitsText.addTextChangedListener(new PhoneNumberFormattingTextWatcher()
		{
			@Override
			public void afterTextChanged(Editable s)
			{
				super.afterTextChanged(s);
				int position = digitsText.getSelectionEnd();
				Selection.setSelection(s, position);
			}
		});
	}

	@Override
	public void dismiss()
	{
	    digitsText.setText("");
		digitsText.setCursorVisible(false);

		super.dismiss();
	}
	
	public void show(String digits)
	{
        // Centred horizontally and offset from the top edge by the parent's own top position.
        super.showAtLocation(parentView, Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, parentView.getTop());
        if (!TextUtils.isEmpty(digits))
        {
            digitsText.setText(digits);
            // Puts the cursor after the prefilled digits.
            digitsText.setSelection(digits.length());
        }
	}
    
    @Override
    public void onClick(View v) {
        // Taps on the inner dialer stop here; container taps dismiss and then fall through to the
        // tag check. A view reaches the callback only if its tag is a non-null String, and only
        // its first character is used.
        if (v instanceof LinearLayout)
        {
            return;
        }
        else if (v instanceof RelativeLayout)
        {
            dismiss();
        }

        String tag = (String) v.getTag();

        // Both the callback and the append to the field run only when a listener is set.
        if (tag != null && listener != null) {
            listener.OnStartTouchDialpadNumber(v, tag.charAt(0));
            digitsText.getText().append(tag.charAt(0));
        }
    }

	public String getDigitsText() {
		return digitsText != null ? digitsText.getText().toString() : null;
	}

}
