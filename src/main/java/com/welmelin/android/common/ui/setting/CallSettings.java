/*
 * Keeps the user's outgoing call option and own phone number, loading both from UCSharedPreference
 * once when the single instance is built and writing them back through the setters.
 * getOutgoingCallOption combines the stored option, a default and the current configuration, then
 * replaces options whose required service is missing, using canCallBack, canCallThrough and the
 * SIP credential check. The service flags come from a BroadWorksServiceInfo that can be replaced
 * whole with setServiceInfo or edited flag by flag, and each has* query reads whichever object is
 * current.
 */
package com.welmelin.android.common.ui.setting;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.belrito.android.common.configuration.UCSharedPreference;
import com.belrito.android.xsilibrary.core.BroadWorksServiceInfo;

import org.belrito.common.application.ClientCommonApplication;

/**
 * This class holds call settings and provides the call options. This class is a
 * singleton.
 */
public class CallSettings {

    /**
     * Created lazily by getInstance, which is also when the stored option and phone number are
     * first read.
     */
    private static CallSettings instance;

    // current value, loaded from shared preferences
    private int outgoingCallOption = -1;

    // default value
    private int outgoingCallOptionDefault = 4;

    /**
     * Starts as a fresh object and is swapped by setServiceInfo; the setHas* methods change
     * whichever object is current, so flags set before a swap are not carried over.
     */
    private BroadWorksServiceInfo serviceInfo = new BroadWorksServiceInfo();

    /**
     * Null or empty means no number is stored; getOwnPhoneNumber then asks the telephony service
     * instead.
     */
    private String ownPhoneNumber;

    /**
     * @return the {@link CallSettings} singleton
     */
    public static CallSettings getInstance() {
        if (instance == null) {
            synchronized (CallSettings.class) {
                if (instance == null) {
                    // The constructor reads the stored values here, so they are loaded once per
                    // process and later changes arrive only through the setters.
                    instance = new CallSettings();
                }
            }
        }

        return instance;
    }

    private CallSettings() {
        // A stored -1 is treated by getOutgoingCallOption as nothing chosen, so the default
        // applies.
        outgoingCallOption = UCSharedPreference.getOutgoingCallOption();
        ownPhoneNumber = UCSharedPreference.getOwnPhoneNumber();
    }

    /**
     * @return the currentOutgoingCallOption
     */
    public int getOutgoingCallOption() {
        int option;
        // The stored choice is ignored when the configuration hides the default call type, so a
        // user who cannot see the setting gets the default, still subject to the check below.
        if (ClientCommonApplication.getInstance().getUCConfiguration()
                .isDefaultCallTypeShown() == false
                || outgoingCallOption == -1) {
            option = outgoingCallOptionDefault;
        } else {
            option = outgoingCallOption;
        }
        // fall back to option 4 when the selected option is not available
        if ((!ClientCommonApplication.getInstance().getUCConfiguration()
                .hasSipCredentials()
                && option == 3)
                || (!canCallBack() && option == 1)
                || (!canCallThrough() && option == 0)) {
            option = 4;
        }
        return option;
    }

    /**
     * @param outgoingCallOption the currentOutgoingCallOption to set
     */
    public void setOutgoingCallOption(int outgoingCallOption) {
        this.outgoingCallOption = outgoingCallOption;
        UCSharedPreference.setOutgoingCallOption(outgoingCallOption);
    }

    /**
     * Sets the default outgoing call option
     *
     * @param defaultCallOption the default outgoing call option
     */
    public void setOutgoingCallOptionDefault(int defaultCallOption) {
        // Kept in memory only, unlike setOutgoingCallOption, so it has to be set again after the
        // process restarts.
        this.outgoingCallOptionDefault = defaultCallOption;
    }

    /**
     * @return the ownPhoneNumber
     */
    public String getOwnPhoneNumber(Context ctx) {
        String line1Number;

        // A stored number wins; only an empty or null one falls back to the SIM line number, which
        // the telephony service may report as null.
        if (TextUtils.isEmpty(ownPhoneNumber)) {
            TelephonyManager telMgr = (TelephonyManager) ctx
                    .getSystemService(Context.TELEPHONY_SERVICE);
            line1Number = telMgr.getLine1Number();
        } else {
            line1Number = ownPhoneNumber;
        }

        return line1Number;
    }

    /**
     * @param ownPhoneNumber the ownPhoneNumber to set
     */
    public void setOwnPhoneNumber(String ownPhoneNumber) {
        this.ownPhoneNumber = ownPhoneNumber;
        // Persisted immediately, so the constructor picks it up the next time the singleton is
        // built.
        UCSharedPreference.setOwnPhoneNumber(ownPhoneNumber);
    }

    public boolean hasRemoteOffice() {
        return serviceInfo.hasRemoteOffice();
    }

    public boolean hasAnywhere() {
        return serviceInfo.hasAnywhereService();
    }

    public boolean hasMobility() {
        return serviceInfo.hasMobility();
    }

    /**
     * Call-through needs the Mobility service itself, while canCallBack accepts any of three
     * services; both also need extended call control enabled in the configuration.
     */
    public boolean canCallThrough() {
        return hasMobility()
                && ClientCommonApplication.getInstance()
                        .getUCConfiguration()
                        .isExtendedCallControlEnabled();
    }

    public boolean canCallBack() {
        return (hasMobility() || hasAnywhere() || hasRemoteOffice())
                && ClientCommonApplication.getInstance()
                        .getUCConfiguration()
                        .isExtendedCallControlEnabled();
    }

    public boolean hasVoiceMail() {
        return serviceInfo.hasVoiceMail();
    }

    public boolean hasAnywhereLoactions() {
        return serviceInfo.hasAnywhereLocations();
    }

    public boolean hasActiveAnywhereLocation() {
        return serviceInfo.hasAnywhereActiveLocation();
    }

    public void setServiceInfo(BroadWorksServiceInfo serviceInfo) {
        this.serviceInfo = serviceInfo;
    }

    public void setHasAnywhere(boolean isEnabled) {
        serviceInfo.setHasAnywhereService(isEnabled);
    }

    public void setHasRemoteOffice(boolean isEnabled) {
        serviceInfo.setHasRemoteOffice(isEnabled);
    }

    public void setHasMobility(boolean isEnabled) {
        serviceInfo.setHasMobility(isEnabled);
    }

    public void setHasVoiceMail(boolean isEnabled) {
        serviceInfo.setHasVoiceMail(isEnabled);
    }

}
