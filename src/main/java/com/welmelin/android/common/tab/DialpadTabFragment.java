/*
 * Runs a phone dialer tab. It inflates a layout, lets a custom keypad write digits and symbols
 * into a text field that takes no keyboard input, and sends the typed number to CallHelper when
 * the voice or video button is tapped. An overflow menu is shown as a child fragment in the
 * activity's FragmentManager, found by a fixed tag, with a full-area overlay that dismisses it.
 * initView must run before any click handler, onClear or onTabSelected, since they all use
 * digitsText and helper. onClear stores the number as the last dialed one, and a call button
 * tapped while the field is empty brings that number back.
 */
package com.welmelin.android.common.tab;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.InputType;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.belrito.android.common.activity.VideoCallActivity;
import com.belrito.android.common.calls.CallHelper;
import com.belrito.android.common.configuration.UCConfiguration;
import com.belrito.android.common.configuration.UCSharedPreference;
import com.belrito.android.common.fragments.DialpadOverflowFragment;
import com.belrito.android.common.localization.OnLanguageChangedListener;
import com.belrito.android.common.module.LicenseManager;
import com.belrito.android.common.utils.IntentUtils;
import com.belrito.android.common.view.Dialpad;
import com.belrito.android.utils.Log;
import com.belrito.android.xsilibrary.core.FeatureAccessCodes;
import com.welmelin.android.common.ui.setting.CallSettings;

import org.belrito.android.R;
import org.belrito.common.application.ClientCommonApplication;

/**
 * The id getters are protected, so a subclass can reuse all of this logic with a different layout
 * by overriding them.
 */
public class DialpadTabFragment extends Fragment implements View.OnClickListener,
		OnLanguageChangedListener, TabAdapter {

	private static final String TAG = Log.getTagClient(DialpadTabFragment.class);
	/**
	 * Holds the number being dialed; its text is carried over when initView re-inflates the views.
	 */
	protected EditText digitsText;
	protected Dialpad dialPad;
	protected View btnCall;
	protected View btnVideoCall;
	/**
	 * Recreated on every initView call, so it is bound to the activity that is current at that
	 * point.
	 */
	private CallHelper helper;

	//overflow menu
	private ImageButton menuOverflowButton;
	/**
	 * Made visible whenever the overflow button is clicked; tapping it removes the overflow
	 * fragment.
	 */
	private RelativeLayout menuOverflowFragmentOverlay;
	/**
	 * Tag shared by the button listener, hideMenuOverflowFragment and removeMenuOverflowFragment
	 * to find the same overflow fragment.
	 */
	private static final String MENU_OVERFLOW_FRAGMENT_DIALPAD = "MENU_OVERFLOW_FRAGMENT_DIALPAD";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		//Get the menu from the fragments container activity onPrepareOptionsMenu() to prepare menu options
		// If the fragment is using options menu then onCreate() also has to be called for it to work properly
		removeMenuOverflowFragment(false);

		super.onPrepareOptionsMenu(menu);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View v = inflater.inflate(R.layout.dialer_activity, container, false);
		initView(v);
		return v;
	}
    @Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		// Runs after onCreateView returns, so getView() is non-null here and the video button's
		// visibility is actually applied.
		updateVMNotification();
		setBtnVideoCallStatus();
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		onRefresh();
	}

	@Override
	public void onPause() {
		// Passing false uses commitAllowingStateLoss, so the removal does not throw if the
		// activity's state has already been saved.
		removeMenuOverflowFragment(false);
		super.onPause();
	}

	private void initView(View v) {
		helper = new CallHelper(getActivity());
		// On the first call digitsText is null, so nothing is copied; on later calls
		// (onChangeViewOrientation) the old field's text moves into the new one with the cursor at
		// its end.
		String text = null;
		if (digitsText != null) {
			text = digitsText.getText().toString();

		}
		digitsText = (EditText) v.findViewById(getDigitsEditTextId());
		// TYPE_NULL keeps the soft keyboard from opening, so characters reach the field only
		// through the keypad listeners.
		digitsText.setInputType(InputType.TYPE_NULL);
		if (text != null) {
			digitsText.setText(text);
			digitsText.requestFocus();
			digitsText.setSelection(text.length());
		}
		dialPad = (Dialpad) v.findViewById(getDialpadId());
		dialPad.setOnDialKeyListener(new Dialpad.OnDialKeyListener() {
			@Override
			public void onTrigger(int keyCode, int dialTone) {
				Log.i(TAG, "dialPad.OnDialKeyListener()#started");
				if (digitsText != null) {
					int cursor = digitsText.getSelectionStart();
					// Tones 10 and 11 map to "*" and "#"; any other tone is inserted as its
					// number, for example tone 7 inserts "7" at the cursor.
					if (dialTone == 10) {
						digitsText.getText().insert(cursor, "*");
					} else if (dialTone == 11) {
						digitsText.getText().insert(cursor, "#");
					} else {
						digitsText.getText().insert(cursor,
								String.valueOf(dialTone));
					}
					Log.i(TAG, "dialPad.OnDialKeyListener()#finished");
				}
			}
		});
		dialPad.setOnDialKeyLongListener(new Dialpad.OnDialKeyLongListener() {
			@Override
			public void onTrigger(int keyCode, int dialTone) {
				Log.i(TAG, "dialPad.OnDialKeyLongListener()#started");
				if (digitsText != null) {
					int cursor = digitsText.getSelectionStart();
					// Only keys 0 and 1 have long-press actions: 0 inserts "+", 1 starts a
					// voicemail call; other keys do nothing.
					if (dialTone == 0) {
						digitsText.getText().insert(cursor, "+");
					} else if (dialTone == 1) {
						helper.makeVoicemailCall();
					}
					Log.i(TAG, "dialPad.OnDialKeyLongListener()#finished");
				}
			}
		});
		View deleteButton = v.findViewById(getDeleteButtonId());
		deleteButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Log.i(TAG, "deleteButton.OnClickListener()#started");
				if (digitsText != null) {
					// Delete removes the selected text, or the character before the cursor when
					// nothing is selected. For example, with the cursor
					// at 3 and no selection, delete(2, 3) runs; with the cursor at 0 nothing
					// happens.
					int start = digitsText.getSelectionStart();
					int end = digitsText.getSelectionEnd();
					if (start == end) {
						start--;
					}
					if (start > -1) {
						digitsText.getText().delete(start, end);
					}
				}
				Log.i(TAG, "deleteButton.OnCliclListener()#finished");
			}
		});
		deleteButton.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				Log.i(TAG, "deleteButton.OnLongClickListener()#started");
				if (digitsText != null) {
					// Clears the whole field only when the cursor is past position 0; with the
					// cursor at 0 nothing is cleared, even if text follows it.
					if (digitsText.getSelectionStart() - 1 > -1) {
						digitsText.getText().clear();
					}
				}
				Log.i(TAG, "deleteButton.OnLongClickListener()#finished");
				return true;
			}
		});

		btnVideoCall = v.findViewById(getVideoCallButtonId());
		btnCall = v.findViewById(getVoiceCallButtonId());
		btnVideoCall.setOnClickListener(this);
		btnCall.setOnClickListener(this);

		btnCall.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				// The number is read before onClear empties the field, and the call uses option 4
				// instead of the stored outgoing call setting used by a normal click.
				String phoneNumber = digitsText.getText().toString();
				onClear();
				helper.makeVoiceCall(phoneNumber, 4);
				return true;
			}
		});
		
		// On first inflation getView() is still null, so this call has no effect and onViewCreated
		// applies it; on re-initialisation it takes effect at once.
		setBtnVideoCallStatus();

		menuOverflowButton = (ImageButton) v.findViewById(R.id.menuOverflow);
		menuOverflowFragmentOverlay = (RelativeLayout) v.findViewById(R.id.menuOverflowFragmentOverlay);
		// INVISIBLE keeps the button's layout space. The button shows only if call pull or call
		// park is enabled in the configuration and also has its feature access codes.
		if (!hasEnabledOverflowFunctions()) {
			menuOverflowButton.setVisibility(View.INVISIBLE);
		}
		menuOverflowFragmentOverlay.setVisibility(View.GONE);
		menuOverflowFragmentOverlay.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				removeMenuOverflowFragment(false);
			}
		});
		View.OnClickListener overflowListener = new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The first click adds the overflow fragment; later clicks flip it between shown
				// and hidden. The overlay is set visible in every case, even when the click hides
				// the menu.
				FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
				Fragment overflow = fragmentManager.findFragmentByTag(MENU_OVERFLOW_FRAGMENT_DIALPAD);
				if(overflow == null) {
					FragmentTransaction ft = fragmentManager.beginTransaction();
					ft.add(R.id.menuOverflowFragmentContainer, new DialpadOverflowFragment(), MENU_OVERFLOW_FRAGMENT_DIALPAD);
					ft.commit();
				} else {
					FragmentTransaction ft = fragmentManager.beginTransaction();
					if(overflow.isHidden()) {
						ft.show(overflow);
					} else {
						ft.hide(overflow);
					}
					ft.commit();
				}
				menuOverflowFragmentOverlay.setVisibility(View.VISIBLE);
			}
		};
		menuOverflowButton.setOnClickListener(overflowListener);
	}

	private boolean hasEnabledOverflowFunctions() {
		ClientCommonApplication app = ClientCommonApplication.getInstance();
		UCConfiguration ucConfiguration = app.getUCConfiguration();
		FeatureAccessCodes featureAccessCodes = app.getFeatureAccessCodes();
		// Returns false when no configuration is loaded.
		return ucConfiguration != null
				&& ((ucConfiguration.isCallPullEnabled() && featureAccessCodes.hasCallPullFAC()) ||
				(ucConfiguration.isCallParkEnabled() && featureAccessCodes.hasCallParkFACs()));
	}

	@Override
	public void onClear() {
		Log.started(TAG, "onClear()#started");
		
		// Only a non-empty number replaces the saved last dialed number, so clearing an empty
		// field keeps the earlier one.
		String phoneNumber = digitsText.getText().toString();
		if (!TextUtils.isEmpty(phoneNumber)) {
			UCSharedPreference.setLastDialedNumber(phoneNumber);
		}
		
		digitsText.setText("");
		
		Log.finished(TAG, "onClear()#finished");
	}

	protected void setBtnVideoCallStatus() {
		String debugTag="VIDEO_DEBUG";
		Log.i(debugTag,"isVideoCallEnabled"+UCSharedPreference.isVideocallEnabled());
		// Without a root view the buttons may not exist yet. Visibility depends only on the video
		// license, not on the preference written to the log.
		if (getView() != null) {
			if (!LicenseManager.getInstance().isVideoLicensed() ) {
				btnVideoCall.setVisibility(View.INVISIBLE);
			} else {
				btnVideoCall.setVisibility(View.VISIBLE);
			}
		}
	}

	public void updateVMNotification() {
		if (dialPad != null) {
			// The keypad's voicemail indicator is on exactly when the message count is above zero.
			dialPad.setHasVM(ClientCommonApplication.getInstance().getVMCount() > 0);
		}
	}

	private boolean isParentActivityAlive() {
		// Used as a guard before touching the activity's fragment manager or system services.
		return (getActivity() != null && !getActivity().isFinishing());
	}

	@Override
	public void onTabSelected() {
		Log.started(TAG, "onTabSelected()#started");
		
		if (isParentActivityAlive()) {
			InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(
					Context.INPUT_METHOD_SERVICE);
			// Hides any soft keyboard, then brings the call screen to the front if a SIP call is
			// in progress.
			imm.hideSoftInputFromWindow(digitsText.getWindowToken(), 0);
		}
		
		setBtnVideoCallStatus();
		
		ClientCommonApplication app = ClientCommonApplication.getInstance();
		if (app.getSipCallManager().isCurrentlyCalling()){
		    Intent intent = IntentUtils.createSingleTopActivityIntent(app, VideoCallActivity.class);
		    app.startActivity(intent);
		}
		
		Log.finished(TAG, "onTabSelected()#finished");
	}

	@Override
	public void onTabUnselected() {
		removeMenuOverflowFragment(false);
	}

	@Override
	public void onRefresh() {
		Log.started(TAG, "onRefresh()#started");
		
		// Both conditions must hold; otherwise the method does nothing, including its finish log.
		if (isAdded() && isInLayout()) {
			setBtnVideoCallStatus();
		
			Log.finished(TAG, "onRefresh()#finished");
		}
	}

	@Override
	public void onChangeViewOrientation(int orientation) {
		Log.started(TAG, "onChangeViewOrientation()#started");
		// Rebinds all listeners on the existing root view; the typed number survives through the
		// copy in initView.
		initView(getView());
		Log.finished(TAG, "onChangeViewOrientation()#finished");
	}

	public boolean onSearch() {
		Log.finished(TAG, "onSearch()#finished");
		return false;
	}

	public boolean onKeyback() {
		Log.finished(TAG, "onKeyback()#finished");
		return false;
	}

	@Override
	public void onLanguageChanged() {

	}

	@Override
	public void onClick(View view) {
		Log.i(TAG, "onClick()#started   view=" + view);
		// With an empty field no call is made: the last dialed number is recalled with the cursor
		// at its end, or a toast is shown if none is stored.
		String number = digitsText.getText().toString();
		if (TextUtils.isEmpty(number)) {
			String lastCalledNumber = UCSharedPreference.getLastDialedNumber();
			if (lastCalledNumber != null && !TextUtils.isEmpty(lastCalledNumber)) {
				digitsText.setText(lastCalledNumber);
				digitsText.setSelection(lastCalledNumber.length());
				digitsText.setCursorVisible(true);
			} else {
				Toast.makeText(getActivity(), R.string.numberremind, Toast.LENGTH_SHORT).show();
			}
			Log.i(TAG, "onClick()#finished#1");
		} else {
			if (getVoiceCallButtonId() == view.getId()) {
				onClear();
				// A normal voice call uses the user's outgoing call option, unlike the long press,
				// which passes 4.
				int callOption = CallSettings.getInstance().getOutgoingCallOption();
				helper.makeVoiceCall(number, callOption);
			} else if (getVideoCallButtonId() == view.getId()) {
				onClear();
				helper.makeVideoCall(number);
			}
		}

	}

	protected int getDigitsEditTextId() {
		return R.id.digitsText;
	}

	protected int getDialpadId() {
		return R.id.dialPad;
	}

	protected int getDeleteButtonId() {
		return R.id.deleteButton;
	}

	protected int getVideoCallButtonId() {
		return R.id.video_button;
	}

	protected int getVoiceCallButtonId() {
		return R.id.voice_button;
	}

	/**
	 * Hiding keeps the fragment in the manager, so the next button click shows it again.
	 * retainState true uses commit, false uses commitAllowingStateLoss. The overlay is hidden even
	 * if the menu was absent or already hidden.
	 */
	public void hideMenuOverflowFragment(boolean retainState) {
		if (isParentActivityAlive()) {
			FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
			Fragment overflow = fragmentManager.findFragmentByTag(MENU_OVERFLOW_FRAGMENT_DIALPAD);
			if(overflow != null) {
				FragmentTransaction ft = fragmentManager.beginTransaction();
				if(!overflow.isHidden()) {
					ft = ft.hide(overflow);
					if(retainState) {
						ft.commit();
					} else {
						ft.commitAllowingStateLoss();
					}
				}
			}
			menuOverflowFragmentOverlay.setVisibility(View.GONE);
		}
	}

	/**
	 * Removal discards the fragment, so the next button click creates a new one. The overlay's
	 * null check lets this run from onPrepareOptionsMenu or onPause before initView has set it.
	 */
	public void removeMenuOverflowFragment(boolean retainState) {
		if (isParentActivityAlive()) {
			FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
			Fragment overflow = fragmentManager.findFragmentByTag(MENU_OVERFLOW_FRAGMENT_DIALPAD);
			if(overflow != null) {
				FragmentTransaction ft = fragmentManager.beginTransaction();
				ft = ft.remove(overflow);
				if(retainState) {
					ft.commit();
				} else {
					ft.commitAllowingStateLoss();
				}
			}
			if (menuOverflowFragmentOverlay != null) {
				menuOverflowFragmentOverlay.setVisibility(View.GONE);
			}
		}
	}

}
