package com.belrito.android.common.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import org.belrito.android.R;

/**
 * The twelve-key keypad. Keys are laid out 1-9, *, 0, #; keyIndex is a key's place in that order
 * (0-11) and keyCode its value: 0-9 for the digits, 10 for "*" and 11 for "#". Key 1 shows the
 * voicemail mark while there are new voicemails.
 */
public class Dialpad extends LinearLayout implements View.OnClickListener, View.OnLongClickListener {

	public interface OnDialKeyListener {
		void onTrigger(int keyIndex, int keyCode);
	}

	public interface OnDialKeyLongListener {
		void onTrigger(int keyIndex, int keyCode);
	}

	private static final String[] KEY_LABELS = { "1", "2", "3", "4", "5", "6", "7", "8", "9", "*", "0", "#" };
	private static final int[] KEY_CODES = { 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 0, 11 };

	private OnDialKeyListener dialKeyListener;
	private OnDialKeyLongListener dialKeyLongListener;
	private Button voicemailKey;

	public Dialpad(Context context) {
		super(context);
		initView(context);
	}

	public Dialpad(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView(context);
	}

	private void initView(Context context) {
		setOrientation(VERTICAL);
		for (int row = 0; row < 4; row++) {
			LinearLayout keyRow = new LinearLayout(context);
			for (int col = 0; col < 3; col++) {
				int index = row * 3 + col;
				Button key = new Button(context);
				key.setText(KEY_LABELS[index]);
				key.setGravity(Gravity.CENTER);
				key.setTag(index);
				key.setOnClickListener(this);
				key.setOnLongClickListener(this);
				keyRow.addView(key, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
			}
			addView(keyRow, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));
		}
		voicemailKey = (Button) findViewWithTag(0);
	}

	public void setOnDialKeyListener(OnDialKeyListener listener) {
		dialKeyListener = listener;
	}

	public void setOnDialKeyLongListener(OnDialKeyLongListener listener) {
		dialKeyLongListener = listener;
	}

	/**
	 * Shows or hides the voicemail mark on key 1.
	 */
	public void setHasVM(boolean hasVM) {
		voicemailKey.setCompoundDrawablesWithIntrinsicBounds(0, 0, hasVM ? R.drawable.ic_stat_voicemail : 0, 0);
	}

	@Override
	public void onClick(View v) {
		int index = (Integer) v.getTag();
		if (dialKeyListener != null) {
			dialKeyListener.onTrigger(index, KEY_CODES[index]);
		}
	}

	/**
	 * Without a long listener the long press is not consumed, so the key's click still follows.
	 */
	@Override
	public boolean onLongClick(View v) {
		int index = (Integer) v.getTag();
		if (dialKeyLongListener == null) {
			return false;
		}
		dialKeyLongListener.onTrigger(index, KEY_CODES[index]);
		return true;
	}
}
