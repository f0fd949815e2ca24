package com.belrito.android.common.view;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.belrito.android.R;

/**
 * Row showing a call held in the background. Its owner sets the call id as the tag and a click
 * listener that swaps the call to the foreground.
 */
public class BackgroundCall extends LinearLayout {

	private TextView nameText;
	private TextView numberText;

	public BackgroundCall(Context context) {
		super(context);
		LayoutInflater.from(context).inflate(R.layout.background_call, this, true);
		nameText = (TextView) findViewById(R.id.background_call_name);
		numberText = (TextView) findViewById(R.id.background_call_number);
	}

	/**
	 * An empty name shows the number in its place.
	 */
	public void setCurrentNameAndNumber(String name, String number) {
		nameText.setText(TextUtils.isEmpty(name) ? number : name);
		numberText.setText(number);
	}
}
