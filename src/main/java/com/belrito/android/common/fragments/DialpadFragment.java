/*
 * Builds a dial-pad screen where on-screen keys edit an EditText at its cursor, and the voice
 * button hands the entered text to the host activity as a contact number. The delete button
 * removes the selection or one character backward, and a long press clears the field. A long press
 * on key 0 inserts "+". digitsText is the only shared state: onCreateView sets it before any
 * listener can fire. The tab callbacks have empty bodies.
 */
package com.belrito.android.common.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.InputType;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;

import com.belrito.android.common.listener.ContactChooserListener;
import com.belrito.android.common.view.Dialpad;
import com.belrito.android.utils.BackgroundToast;
import com.belrito.android.utils.Log;
import com.welmelin.android.common.tab.TabAdapter;

import org.belrito.android.R;

/**
 * The fragment that displays the dial pad.
 */
public class DialpadFragment extends Fragment implements TabAdapter {

    /**
     * Log tag used by the dial-key listeners below.
     */
    private static final String TAG = Log.getTagUI(DialpadFragment.class);

    /**
     * Assigned in onCreateView and read by every listener; each listener still null-checks it
     * before editing.
     */
    private EditText digitsText;

    /*
     * (non-Javadoc)
     * @see android.support.v4.app.Fragment#onCreateView(android.view.LayoutInflater,
     * android.view.ViewGroup, android.os.Bundle)
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View v = inflater.inflate(R.layout.dialer_activity, container, false);
        digitsText = (EditText) v.findViewById(R.id.digitsText);
        // With no input type the soft keyboard is not used for entry; characters come from the
        // dial pad, and the visible cursor marks where they are inserted.
        digitsText.setInputType(InputType.TYPE_NULL);
        digitsText.setCursorVisible(true);

        //Edit view to dial contact
        ImageButton dialButton = (ImageButton) v.findViewById(R.id.voice_button);
        dialButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The raw text is passed on unchanged, with no formatting or validation beyond the
                // empty check.
                String sipUri = digitsText.getText().toString();
                // TextUtils.isEmpty is true for both null and "", so an empty field shows a toast
                // instead of dialling.
                if (!TextUtils.isEmpty(sipUri)) {
                    ((ContactChooserListener)getActivity()).onContactNumberChosen(sipUri);
                } else {
                    // The host activity must implement ContactChooserListener; the cast is only
                    // evaluated on a non-empty dial.
                    BackgroundToast.show(getActivity(), getString(R.string.please_enter_number));
                }
            }
        });

        //Delete button action
        ImageButton deleteButton = (ImageButton) v.findViewById(R.id.deleteButton);
        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (digitsText != null) {
                    // Removes the selected range, or the character before the cursor when nothing
                    // is selected. For example, "12345" with the cursor at 3 becomes "1245". With
                    // the cursor at 0, nothing is deleted.
                    int selectionStart = digitsText.getSelectionStart();
                    int selectionEnd = digitsText.getSelectionEnd();
                    if (selectionStart == selectionEnd) {
                        selectionStart--;
                    }
                    if (selectionStart > -1) {
                        digitsText.getText().delete(selectionStart, selectionEnd);
                    }
                }
            }
        });
        //Long press on delete button - action
        deleteButton.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (digitsText != null) {
                    // The whole text is cleared, but only when the cursor is past position 0; with
                    // the cursor at 0 the text stays as it is.
                    int selectionStart = digitsText.getSelectionStart() - 1;
                    if (selectionStart > -1) {
                        digitsText.getText().clear();
                    }
                }
                // Returning true consumes the long press, so the normal click handler does not
                // also delete a character.
                return true;
            }
        });

        ImageButton videoCallButton = (ImageButton) v.findViewById(R.id.video_button);
        // INVISIBLE rather than GONE, so these buttons keep their space in the layout.
        videoCallButton.setVisibility(View.INVISIBLE);
        ImageButton menuOverflowButton = (ImageButton) v.findViewById(R.id.menuOverflow);
        menuOverflowButton.setVisibility(View.INVISIBLE);

        //Dialer key custom view  - default implementation
        Dialpad dialPad = (Dialpad) v.findViewById(R.id.dialPad);
        // The layout may lack the pad view, in which case no key listeners are set.
        if (dialPad != null) {
            dialPad.setOnDialKeyListener(new Dialpad.OnDialKeyListener() {

                /*
                 * (non-Javadoc)
                 * @see
                 * com.belrito.android.common.view.Dialpad.OnDialKeyListener#onTrigger(int,
                 * int)
                 */
                @Override
                public void onTrigger(int keyIndex, int keyCode) {
                    if (digitsText != null) {
                        // Insertion happens at the selection start and does not replace a selected
                        // range.
                        int selectionStart = digitsText.getSelectionStart();
                        // Key code 10 maps to "*" and 11 to "#"; any other code is inserted as its
                        // decimal text, so code 7 with "12" and the cursor at 1 gives "172".
                        if (keyCode == 10) {
                            digitsText.getText().insert(selectionStart, "*");
                        } else if (keyCode == 11) {
                            digitsText.getText().insert(selectionStart, "#");
                        } else {
                            digitsText.getText().insert(selectionStart, String.valueOf(keyCode));
                        }

                    }
                    Log.i(TAG, "dialPad.OnDialKeyListener()#finished");
                }
            });
            dialPad.setOnDialKeyLongListener(new Dialpad.OnDialKeyLongListener() {
                @Override
                public void onTrigger(int keyIndex, int keyCode) {
                    Log.i(TAG, "dialPad.OnDialKeyLongListener()#started");
                    if (digitsText != null) {
                        int selectionStart = digitsText.getSelectionStart();
                        // Only a long press on key code 0 inserts anything ("+"); long presses on
                        // other keys just log.
                        if (keyCode == 0) {
                            digitsText.getText().insert(selectionStart, "+");
                        }
                        Log.i(TAG, "dialPad.OnDialKeyLongListener()#finished");
                    }

                }
            });
        }

        return v;
    }

    /*
     * (non-Javadoc)
     * @see com.welmelin.android.common.tab.TabAdapter#onTabSelected()
     */
    @Override
    public void onTabSelected() {

    }

    /*
     * (non-Javadoc)
     * @see com.welmelin.android.common.tab.TabAdapter#onTabUnselected()
     */
    @Override
    public void onTabUnselected() {
    }

    /*
     * (non-Javadoc)
     * @see com.welmelin.android.common.tab.TabAdapter#onClear()
     */
    @Override
    public void onClear() {
    }

    /*
     * (non-Javadoc)
     * @see com.welmelin.android.common.tab.TabAdapter#onRefresh()
     */
    @Override
    public void onRefresh() {
    }

    /*
     * (non-Javadoc)
     * @see com.welmelin.android.common.tab.TabAdapter#onChangeViewOrientation(int)
     */
    @Override
    public void onChangeViewOrientation(int orientation) {

    }
}
