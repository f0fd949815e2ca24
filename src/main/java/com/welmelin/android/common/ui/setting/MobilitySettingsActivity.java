/*
 * Loads the user's mobility service settings through an XSI request manager, shows them as a list
 * and lets each row be edited in a dialog. retrieveFeatureRequest fetches on a worker thread,
 * stores the result in mobilityData and calls showList on the UI thread. Tapping a row maps it to
 * a feature index and opens a checkbox, radio or text dialog. Confirming a change mutates
 * mobilityData, sends it with a PUT on a new thread and then fetches again. A new mobile number
 * can first be checked against Anywhere locations and simultaneous-ring items, with a warning
 * dialog that can remove those duplicates.
 */
package com.welmelin.android.common.ui.setting;

import android.app.ListActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.os.Bundle;
import android.telephony.PhoneNumberUtils;
import android.text.InputType;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.belrito.android.utils.Log;
import com.belrito.android.xsilibrary.XsiRequestManager;
import com.belrito.android.xsilibrary.core.BroadWorksAnywhereData;
import com.belrito.android.xsilibrary.core.BroadWorksAnywhereLocData;
import com.belrito.android.xsilibrary.core.BroadWorksMobilityData;
import com.belrito.android.xsilibrary.core.SimRingData;
import com.belrito.android.xsilibrary.core.SimRingLocData;
import com.belrito.android.xsilibrary.exception.MissingNumberException;
import com.belrito.android.xsilibrary.exception.XsiException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.PhoneNumberUtil.MatchType;
import com.welmelin.android.common.util.ContextUtils;
import com.welmelin.android.common.widget.ThemedAlertDialog;

import java.util.ArrayList;

import org.belrito.android.R;
import org.belrito.common.application.ClientCommonApplication;

public class MobilitySettingsActivity extends ListActivity {
	private final String TAG = Log.getTagClient(MobilitySettingsActivity.class);

	private ListView expandableList;
	private XsiRequestManager xsiRequestManager;

	private ConfigListAdapter configListAdapter = null;

	/**
	 * Indexed by the FEATURE_* constants, so the order here must match them. The same ids serve as
	 * row titles in getView and as checkbox dialog titles. The array is static so the static
	 * adapter can read it.
	 */
	private final static int featureNames[] = {
		R.string.mobility_enabled,
		R.string.moblity_mobile_phone,
		R.string.mobility_phones_to_ring,
		R.string.mobility_click_to_dial,
		R.string.mobility_group_paging_calls,
		R.string.mobility_call_controll,
		R.string.mobility_use_diversion_inhibitor,
		R.string.mobility_answer_confirmation,
	};

	/**
	 * Starts empty until the first fetch replaces it. Every fetch swaps in a new object, and the
	 * dialogs change it in place just before sending it with a PUT.
	 */
	private BroadWorksMobilityData mobilityData = new BroadWorksMobilityData();

	/**
	 * Each value is both a position in featureNames and the childId stored in a row. They are
	 * constants with literal values, which lets them be used as switch labels.
	 */
	final int FEATURE_MOBILITY_ENABLED = 0;
	final int FEATURE_MOBILITY_PHONE_NUMBER = 1;
	final int FEATURE_MOBILITY_PHONES_TO_CALL = 2;
	final int FEATURE_MOBILITY_CLICK_TO_DIAL = 3;
	final int FEATURE_MOBILITY_GROUP_PAGING_CALLS = 4;
	final int FEATURE_MOBILITY_CALL_CONTROLL = 5;
	final int FEATURE_MOBILITY_USE_DIVERSIONINHIBITOR = 6;
	final int FEATURE_MOBILITY_ANSWER_CONFIRMATION = 7;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.xsiRequestManager = ClientCommonApplication.getInstance().createXsiRequestManager();

		// Window features must be requested before setContentView, or Android throws.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		setContentView(R.layout.callsettings);

		setTitle(R.string.mobility_enabled);

		// The spinner stays visible until the first fetch succeeds or fails.
		setProgressBarIndeterminateVisibility(true);

		expandableList = getListView();

		expandableList.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The position counts only visible rows, because showList skips features hidden by
				// configuration. childId maps back to the feature. For example, with
				// phones-to-ring hidden, position 2 holds childId 3 (click-to-dial).
				int childPos = configListAdapter.configArrayList.get(position).childId;

				createConfigDialog(childPos);
			}
		});

		retrieveFeatureRequest();
	}

	@Override
	protected void onResume() {
		Log.detector(TAG, "onResume()#started");
		super.onResume();
		ClientCommonApplication.getInstance().notifyActivityStateChanged();

		Log.detector(TAG, "onResume()#finished");
	}

	@Override
	protected void onStop() {
		ClientCommonApplication.getInstance().notifyActivityStateChanged();
		super.onStop();
	}

	/**
	 * The fetch is a network call, so it runs off the UI thread, and list and spinner updates are
	 * posted back with runOnUiThread. Every dialog's worker thread ends by calling this, so the
	 * list always shows what the server returns rather than the local edits.
	 */
	private void retrieveFeatureRequest() {
		new Thread() {
			@Override
			public void run() {
				try {
					mobilityData = xsiRequestManager.getBroadWorksMobilityServicesRequest();
					runOnUiThread(new Runnable() {

						@Override
						public void run() {
							// Keeps the shared CallSettings flag in step with the server's active
							// state each time data arrives.
							CallSettings.getInstance().setHasMobility(mobilityData.isActive());
							showList();
							setProgressBarIndeterminateVisibility(false);
						}
					});
				} catch (XsiException e) {
					XsiErrorToastUtil.showToast(MobilitySettingsActivity.this, e);
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							setProgressBarIndeterminateVisibility(false);
						}
					});
				}
			}
		}.start();
	}

	/**
	 * Builds one row per feature in featureNames order, because the loop index drives the switch.
	 * The enabled and phone-number rows are always added. The others are added only when their UC
	 * configuration flag is set. Must run on the UI thread because it touches the adapter.
	 */
	private void showList() {
		ArrayList<CallSettingsListDataEntry> mobilitySettingsList
			= new ArrayList<CallSettingsListDataEntry>();

		for (int i = 0; i < featureNames.length; i++) {
			CallSettingsListDataEntry entry = new CallSettingsListDataEntry();

			switch (i) {
				case FEATURE_MOBILITY_ENABLED:
					if (mobilityData.isActive()) {
						entry.setEntry(i, getString(R.string.enabled));
					} else {
						entry.setEntry(i, getString(R.string.disabled));
					}
					mobilitySettingsList.add(entry);
					break;

				case FEATURE_MOBILITY_CLICK_TO_DIAL:
					if (ClientCommonApplication.getInstance().getUCConfiguration()
							.isBroadworksMobilityClickToDialCallsShown()) {
						if (mobilityData.toAlertClickToDialCalls()) {
							entry.setEntry(i, getString(R.string.enabled));
						} else {
							entry.setEntry(i, getString(R.string.disabled));
						}
						mobilitySettingsList.add(entry);
					}
					break;

				case FEATURE_MOBILITY_GROUP_PAGING_CALLS:
					if (ClientCommonApplication.getInstance().getUCConfiguration()
							.isBroadworksMobilityGroupPagingCallsShown()) {
						if (mobilityData.toAlertGroupPagingCalls()) {
							entry.setEntry(i, getString(R.string.enabled));
						} else {
							entry.setEntry(i, getString(R.string.disabled));
						}
						mobilitySettingsList.add(entry);
					}
					break;

				case FEATURE_MOBILITY_CALL_CONTROLL:
					if (ClientCommonApplication.getInstance().getUCConfiguration()
							.isBroadworksMobilityCallControlShown()) {
						if (mobilityData.hasCallControl()) {
							entry.setEntry(i, getString(R.string.enabled));
						} else {
							entry.setEntry(i, getString(R.string.disabled));
						}
						mobilitySettingsList.add(entry);
					}
					break;

				case FEATURE_MOBILITY_USE_DIVERSIONINHIBITOR:
					if (ClientCommonApplication.getInstance().getUCConfiguration()
							.isBroadworksMobilityDiversionInhibitorShown()) {
						if (mobilityData.toUseDiversionInhibitor()) {
							entry.setEntry(i, getString(R.string.enabled));
						} else {
							entry.setEntry(i, getString(R.string.disabled));
						}
						mobilitySettingsList.add(entry);
					}
					break;

				case FEATURE_MOBILITY_ANSWER_CONFIRMATION:
					if (ClientCommonApplication.getInstance().getUCConfiguration()
							.isBroadworksMobilityAnswerConfirmationShown()) {
						if (mobilityData.hasAnswerConfirmation()) {
							entry.setEntry(i, getString(R.string.enabled));
						} else {
							entry.setEntry(i, getString(R.string.disabled));
						}
						mobilitySettingsList.add(entry);
					}
					break;

				case FEATURE_MOBILITY_PHONES_TO_CALL:
					if (ClientCommonApplication.getInstance().getUCConfiguration()
							.isBroadworksMobilityPhonesToRingShown()) {
						// Rows show the localized label, not the raw server value.
						String phonesToRingLocalizedValue =
							localizePhonesToRingString(mobilityData.getPhonesToRing());
						entry.setEntry(i, phonesToRingLocalizedValue);
						mobilitySettingsList.add(entry);
					}
					break;

				case FEATURE_MOBILITY_PHONE_NUMBER:
					// An empty number leaves the summary hidden in getView.
					entry.setEntry(i, mobilityData.getMobilePhoneNumber());
					mobilitySettingsList.add(entry);
					break;
			}
		}

		// The first call creates and attaches the adapter. Until then the list has no rows, so the
		// click listener's use of configListAdapter cannot be reached. Later calls swap the list
		// in place.
		if (configListAdapter == null) {
			configListAdapter = new ConfigListAdapter(this, mobilitySettingsList);
			setListAdapter(configListAdapter);

		} else {
			configListAdapter.configArrayList = mobilitySettingsList;
			configListAdapter.notifyDataSetChanged();

		}
	}

	/**
	 * Opens the editor that fits the feature. It is also called from the duplicate-warning Cancel
	 * button to reopen the number editor.
	 */
	private void createConfigDialog(int childPos) {
		switch (childPos) {
			case FEATURE_MOBILITY_ENABLED:
				createCheckboxDialog(mobilityData.isActive(),
						FEATURE_MOBILITY_ENABLED);
				break;

			case FEATURE_MOBILITY_PHONE_NUMBER:
				createEditTextDialog(mobilityData.getMobilePhoneNumber());
				break;

			case FEATURE_MOBILITY_CLICK_TO_DIAL:
				createCheckboxDialog(mobilityData.toAlertClickToDialCalls(),
						FEATURE_MOBILITY_CLICK_TO_DIAL);
				break;

			case FEATURE_MOBILITY_GROUP_PAGING_CALLS:
				createCheckboxDialog(mobilityData.toAlertGroupPagingCalls(),
						FEATURE_MOBILITY_GROUP_PAGING_CALLS);
				break;

			case FEATURE_MOBILITY_CALL_CONTROLL:
				createCheckboxDialog(mobilityData.hasCallControl(),
						FEATURE_MOBILITY_CALL_CONTROLL);
				break;

			case FEATURE_MOBILITY_USE_DIVERSIONINHIBITOR:
				createCheckboxDialog(mobilityData.toUseDiversionInhibitor(),
						FEATURE_MOBILITY_USE_DIVERSIONINHIBITOR);
				break;

			case FEATURE_MOBILITY_ANSWER_CONFIRMATION:
				createCheckboxDialog(mobilityData.hasAnswerConfirmation(),
						FEATURE_MOBILITY_ANSWER_CONFIRMATION);
				break;

			case FEATURE_MOBILITY_PHONES_TO_CALL:
				createRadioButtonDialog(mobilityData.getPhonesToRing());
				break;
		}
	}

	/**
	 * Offers the three phones-to-ring choices. Each radio button's id is set to its own string
	 * resource id. getCheckedRadioButtonId therefore returns a resource id that getString turns
	 * back into the label, which is compared with the current localized value.
	 */
	private void createRadioButtonDialog(final String phonesToRing) {
		final String phonesToRingLocalizedValue = localizePhonesToRingString(phonesToRing);

		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);

		LinearLayout content = new LinearLayout(this);

		int offsetTopBottom = ContextUtils.translateDimensionToPixels(this, R.dimen.viewOffsetMedium);
		content.setPadding(0, offsetTopBottom, 0, offsetTopBottom);

		final RadioGroup main = new RadioGroup(this);

		final RadioButton fixed = new RadioButton(this);
		fixed.setText(R.string.mobility_phones_to_ring_fixed);
		fixed.setId(R.string.mobility_phones_to_ring_fixed);
		main.addView(fixed, params);

		// The current value always comes from localizePhonesToRingString, so exactly one of the
		// three buttons starts checked.
		boolean isFixedChecked = isSelectedState(R.string.mobility_phones_to_ring_fixed, phonesToRingLocalizedValue);
		fixed.setChecked(isFixedChecked);

		final RadioButton mobile = new RadioButton(this);
		mobile.setText(R.string.mobility_phones_to_ring_mobile);
		mobile.setId(R.string.mobility_phones_to_ring_mobile);

		boolean isMobileChecked = isSelectedState(R.string.mobility_phones_to_ring_mobile, phonesToRingLocalizedValue);
		mobile.setChecked(isMobileChecked);
		main.addView(mobile, params);

		final RadioButton both = new RadioButton(this);
		both.setText(R.string.mobility_phones_to_ring_both);
		both.setId(R.string.mobility_phones_to_ring_both);

		boolean isBothChecked = isSelectedState(R.string.mobility_phones_to_ring_both, phonesToRingLocalizedValue);
		both.setChecked(isBothChecked);
		main.addView(both, params);

		content.addView(main, params);

		new ThemedAlertDialog.Builder(this).setContentView(content).setTitle(R.string.mobility_phones_to_ring)
				.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int which) {
						final String newPhoneToRing = getString(main.getCheckedRadioButtonId());
						// Nothing is sent when the choice is unchanged. For example, leaving
						// Mobile selected only dismisses the dialog.
						if (!phonesToRingLocalizedValue.equalsIgnoreCase(newPhoneToRing)) {
							new Thread() {
								@Override
								public void run() {
									// Maps the localized label back to the server value. Anything
									// that is not Fixed or Mobile is sent as Both.
									if (newPhoneToRing.equals(getString(R.string.mobility_phones_to_ring_fixed))) {
										mobilityData.setPhonesToRing("Fixed");
									} else if (newPhoneToRing.equals(getString(R.string.mobility_phones_to_ring_mobile))) {
										mobilityData.setPhonesToRing("Mobile");
									} else {
										mobilityData.setPhonesToRing("Both");
									}
									try {
										xsiRequestManager.putBroadWorksMobilityServicesRequest(mobilityData);
									} catch (XsiException e) {
										XsiErrorToastUtil.showToast(MobilitySettingsActivity.this, e);
									}

									// Runs after a failed PUT too, so a rejected change is
									// replaced by the server's value.
									retrieveFeatureRequest();
								}
							}.start();
						}
						dialog.dismiss();
					}

				}).setNegativeButton(R.string.cancel, null).build().show();
	}

	/**
	 * Turns the server value into a display label. "Fixed" and "Mobile" map to their own strings,
	 * and anything else, null included, maps to the Both label, so the result is never null.
	 */
	private String localizePhonesToRingString(String phonesToRing) {
		String phonesToRingLocalizedValue;
		if ("Fixed".equals(phonesToRing)) {
			phonesToRingLocalizedValue = getString(R.string.mobility_phones_to_ring_fixed);
		} else if ("Mobile".equals(phonesToRing)) {
			phonesToRingLocalizedValue = getString(R.string.mobility_phones_to_ring_mobile);
		} else {
			phonesToRingLocalizedValue = getString(R.string.mobility_phones_to_ring_both);
		}
		return phonesToRingLocalizedValue;
	}

	/**
	 * value must not be null. The comparison ignores surrounding spaces and case, so " mobile"
	 * matches the label "Mobile".
	 */
	private boolean isSelectedState(int id, String value) {
		return value.trim().equalsIgnoreCase(getString(id));
	}

	/**
	 * Edits the mobile number. Only a changed value is processed, with the comparison ignoring
	 * case. When prevent-duplication is enabled, the number is first checked against the Anywhere
	 * and simultaneous-ring lists before it is saved.
	 */
	private void createEditTextDialog(final String mobilePhoneNumber) {

		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);

		LinearLayout content = new LinearLayout(this);
		int offsetTopBottom = ContextUtils.translateDimensionToPixels(this, R.dimen.viewOffsetMedium);
		content.setPadding(0, offsetTopBottom, 0, offsetTopBottom);

		final EditText number = new EditText(this);
		number.setText(mobilePhoneNumber);
		number.setInputType(InputType.TYPE_CLASS_PHONE);

		content.addView(number, params);

		new ThemedAlertDialog.Builder(this).setContentView(content).setTitle(R.string.moblity_mobile_phone)
				.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int which) {
						final String phone = number.getText().toString();
						if (!phone.equalsIgnoreCase(mobilePhoneNumber)) {
							new Thread() {
								@Override
								public void run() {
									try {
										if (ClientCommonApplication.getInstance()
												.getUCConfiguration().isPreventDuplicationEnabled()) {
											// Removes separators before matching, so "555-0100" is
											// compared as "5550100".
											String strippedPhone = PhoneNumberUtils.stripSeparators(phone);
											BroadWorksAnywhereData anywhereResult =
												xsiRequestManager.getBroadWorksAnywhereServicesRequest();
											SimRingData simRingingResult =
												xsiRequestManager.getSimRingServicesRequest();

											PhoneNumberUtil phoneUtils = PhoneNumberUtil.getInstance();

											// On the first match the warning dialog is posted to
											// the UI thread and the thread returns. This skips
											// both the save and the refetch, leaving the decision
											// to the warning dialog.
											for (BroadWorksAnywhereLocData loc : anywhereResult.getLocations()) {
												String locNumber = loc.getTelephoneNumber();
												if (isPhoneMatch(phoneUtils, strippedPhone, locNumber)) {
													runOnUiThread(new Runnable() {
														public void run() {
															createDuplicateWarningDialog(phone);
														}
													});
													return;
												}
											}

											// The simultaneous-ring check runs only when no
											// Anywhere location matched.
											for (SimRingLocData simRingItem : simRingingResult.getSimRingItems()) {
												String address = simRingItem.getAddress();
												if (isPhoneMatch(phoneUtils, strippedPhone, address)) {
													runOnUiThread(new Runnable() {
														public void run() {
															createDuplicateWarningDialog(phone);
														}
													});
													return;
												}
											}
										}

										// Only reached when no duplicate number was found.
										mobilityData.setMobilePhoneNumber(phone);
										xsiRequestManager.putBroadWorksMobilityServicesRequest(mobilityData);
									} catch (XsiException e) {
										XsiErrorToastUtil.showToast(MobilitySettingsActivity.this, e);
									}

									// Also runs when the PUT failed, restoring the server's number
									// in the list.
									retrieveFeatureRequest();
								}
							}.start();
						}
						dialog.dismiss();
					}

				}).setNegativeButton(R.string.cancel, null).build().show();
	}

	/**
	 * Treats the numbers as the same phone when the library reports an exact, national-number or
	 * short national-number match. An empty or null side returns false without calling the
	 * library, as does NO_MATCH or NOT_A_NUMBER. A number with a country code and the same
	 * national number written without one counts as a match.
	 */
	private boolean isPhoneMatch(PhoneNumberUtil phoneUtils, String phone1, String phone2) {
		boolean result = false;
		if (!(TextUtils.isEmpty(phone1) || TextUtils.isEmpty(phone2))) {
			MatchType match = phoneUtils.isNumberMatch(phone1, phone2);
			if (match == MatchType.EXACT_MATCH
					|| match == MatchType.NSN_MATCH
					|| match == MatchType.SHORT_NSN_MATCH) {
				result = true;
			}
		}
		return result;
	}

	/**
	 * Warns that the number is already used elsewhere. OK saves the number anyway, removes the
	 * matching simultaneous-ring entry and Anywhere location, and refetches. Cancel reopens the
	 * number editor. mobilityData still holds the old number then, so the editor starts from the
	 * stored value.
	 */
	private void createDuplicateWarningDialog(final String phone) {
		ThemedAlertDialog.Builder builder = new ThemedAlertDialog.Builder(this);

		builder.setTitle(R.string.xsi_duplicate_title);
		String message;
		try {
			// Inserts the feature title into the message. If formatting throws, the message is
			// shown without the argument.
			message = getString(R.string.xsi_duplicate_warning, getString(R.string.mobility_enabled));
		} catch (Exception e1) {
			message = getString(R.string.xsi_duplicate_warning);
		}
		builder.setMessage(message);

		builder.setPositiveButton(R.string.ok, new OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {
				new Thread() {
					@Override
					public void run() {
						try {
							// The PUT comes first, so the number is saved even if a later cleanup
							// request fails, because the catch covers the whole sequence.
							mobilityData.setMobilePhoneNumber(phone);
							xsiRequestManager.putBroadWorksMobilityServicesRequest(mobilityData);

							SimRingData simRingData = xsiRequestManager.getSimRingServicesRequest();

							for (SimRingLocData simRingItem : simRingData.getSimRingItems()) {
								String address = simRingItem.getAddress();
								// This match uses the number as typed, not the separator-stripped
								// form used in the earlier check.
								if (isPhoneMatch(PhoneNumberUtil.getInstance(), phone, address)) {
									// Only the first matching item is removed. The break right
									// after removing is required, because continuing a for-each
									// over a list just changed would throw
									// ConcurrentModificationException.
									simRingData.getSimRingItems().remove(simRingItem);
									if (simRingData.getSimRingItems().size() == 0) {
										// An empty ring list also switches simultaneous ring off
										// before the PUT below.
										simRingData.setEnabled(false);
									}
									break;
								}
							}

							// The Anywhere location is deleted by the typed number, whether or not
							// the earlier check matched an Anywhere location.
							xsiRequestManager.deleteBroadWorksAnywhereLocServicesRequest(phone);
							xsiRequestManager.putSimRingServicesRequest(simRingData);
						} catch (XsiException e) {
							XsiErrorToastUtil.showToast(MobilitySettingsActivity.this, e);
						}

						retrieveFeatureRequest();
					}
				}.start();
				dialog.dismiss();
			}
		});

		builder.setNegativeButton(R.string.cancel, new OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				createConfigDialog(FEATURE_MOBILITY_PHONE_NUMBER);
			}
		});

		builder.setCancelable(true);
		builder.build().show();
	}

	/**
	 * Edits one on/off feature, identified by its FEATURE_* index. Nothing is sent unless the
	 * checkbox state changed.
	 */
	private void createCheckboxDialog(final boolean featureEnabled, final int feature) {

		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);

		LinearLayout content = new LinearLayout(this);

		int offsetTopBottom = ContextUtils.translateDimensionToPixels(this, R.dimen.viewOffsetMedium);
		content.setPadding(0, offsetTopBottom, 0, offsetTopBottom);

		final CheckBox enabled = new CheckBox(this);
		enabled.setChecked(featureEnabled);
		enabled.setText(R.string.enable_question);
		content.addView(enabled, params);

		new ThemedAlertDialog.Builder(this).setContentView(content).setTitle(featureNames[feature])
				.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int which) {
						final boolean isEnabled = enabled.isChecked();
						if (isEnabled != featureEnabled) {
							new Thread() {
								@Override
								public void run() {
									updateMobilityData(isEnabled, feature);

									// Activating mobility without a number only warns. The PUT
									// below is still sent.
									if (mobilityData.isActive()
											&& TextUtils.isEmpty(mobilityData.getMobilePhoneNumber())) {
										XsiErrorToastUtil.showToast(MobilitySettingsActivity.this,
												new MissingNumberException());
									}

									try {
										xsiRequestManager.putBroadWorksMobilityServicesRequest(mobilityData);
										// The shared flag is updated only after the server accepts
										// the change.
										CallSettings.getInstance().setHasMobility(mobilityData.isActive());
									} catch (XsiException e) {
										XsiErrorToastUtil.showToast(MobilitySettingsActivity.this, e);
									}

									retrieveFeatureRequest();
								}
							}.start();
						}
						dialog.dismiss();
					}
				}).setNegativeButton(R.string.cancel, null).build().show();
	}

	/**
	 * Applies the checkbox result to the matching field. The phone-number and phones-to-ring
	 * indexes have no case here because their own dialogs set them, so they leave the data
	 * unchanged.
	 */
	private void updateMobilityData(final boolean isEnabled, final int feature) {
		switch (feature) {
			case FEATURE_MOBILITY_ENABLED:
				mobilityData.setActive(isEnabled);
				break;

			case FEATURE_MOBILITY_CLICK_TO_DIAL:
				mobilityData.setToAlertClickToDialCalls(isEnabled);
				break;

			case FEATURE_MOBILITY_GROUP_PAGING_CALLS:
				mobilityData.setToAlertGroupPagingCalls(isEnabled);
				break;

			case FEATURE_MOBILITY_CALL_CONTROLL:
				mobilityData.setHasCallControl(isEnabled);
				break;

			case FEATURE_MOBILITY_USE_DIVERSIONINHIBITOR:
				mobilityData.setToUseDiversionInhibitor(isEnabled);
				break;

			case FEATURE_MOBILITY_ANSWER_CONFIRMATION:
				mobilityData.setHasAnswerConfirmation(isEnabled);
				break;
		}
	}

	/**
	 * One list row: childId is the FEATURE_* index and data is the summary text, which may be
	 * empty.
	 */
	class CallSettingsListDataEntry {
		public String data = null;
		public int childId = 0;

		void setEntry(int childId, String data) {
			this.childId = childId;
			this.data = data;
		}
	}

	/**
	 * A static nested class, which is why featureNames is static. The activity swaps
	 * configArrayList directly and then calls notifyDataSetChanged.
	 */
	public static class ConfigListAdapter extends BaseAdapter {
		private Context mContext;

		private LayoutInflater mInflater;
		private ArrayList<CallSettingsListDataEntry> configArrayList;

		public ConfigListAdapter(Context context, ArrayList<CallSettingsListDataEntry> aList) {
			mContext = context;
			configArrayList = aList;
			mInflater = LayoutInflater.from(context);
		}

		public int getCount() {
			return configArrayList.size();
		}

		public Object getItem(int position) {
			return configArrayList.get(position);
		}

		public long getItemId(int position) {
			// Returns the feature index rather than the row position, so ids stay stable when rows
			// are hidden.
			return configArrayList.get(position).childId;
		}

		/**
		 * Reuses recycled rows through a ViewHolder stored in the view's tag, so findViewById runs
		 * only when a row is first inflated.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.preference, null);
				holder = new ViewHolder();

				holder.title = (TextView) convertView.findViewById(android.R.id.title);
				holder.summary = (TextView) convertView.findViewById(android.R.id.summary);

				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			// Get the item id.
			int childId = configArrayList.get(position).childId;

			holder.title.setText(mContext.getString(featureNames[childId]));
			String data = configArrayList.get(position).data;
			// An empty summary is hidden, for example when no mobile number is set. Recycled rows
			// need VISIBLE restored explicitly.
			if (TextUtils.isEmpty(data)) {
				holder.summary.setVisibility(View.GONE);
			} else {
				holder.summary.setVisibility(View.VISIBLE);
				holder.summary.setText(data);
			}

			return convertView;
		}

		static class ViewHolder {
			TextView title;
			TextView summary;
		}

	}

}
