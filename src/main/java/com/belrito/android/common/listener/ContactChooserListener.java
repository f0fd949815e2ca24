package com.belrito.android.common.listener;

/**
 * Implemented by activities hosting contact lists or a dialpad, to receive the number or URI the
 * user chose.
 */
public interface ContactChooserListener {

	void onContactNumberChosen(String destAddress);
}
