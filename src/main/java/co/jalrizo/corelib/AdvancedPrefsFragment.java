/*
 * Inflates the account preference screen and hands its switch preferences to the SIPAccount that
 * created this fragment. Each switch is stored in a field of that activity, so the activity reads
 * and changes them directly.
 */
package co.jalrizo.corelib;

import android.annotation.SuppressLint;
import android.os.Bundle;

import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.SwitchPreferenceCompat;

/**
 * The nested advanced account screen. SipPrefsFragment's listener updates the preferences looked
 * up here.
 */
@SuppressLint("ValidFragment")
public class AdvancedPrefsFragment extends PreferenceFragmentCompat {
    /**
     * The SIPAccount whose preference fields are filled in onCreatePreferences.
     */
    SIPAccount mActivity;

    public AdvancedPrefsFragment(SIPAccount activity) {
        mActivity = activity;
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        // The preferences must be inflated first, because findPreference only finds keys that are
        // already in the hierarchy.
        setPreferencesFromResource(R.xml.sipaccount, rootKey);

        // If a key is missing from R.xml.sipaccount, findPreference returns null and the matching
        // activity field stays null.
        mActivity.mEnableSipSMS = (SwitchPreferenceCompat) findPreference("enable_sip_sms");
        mActivity.mEnableSipVideo = (SwitchPreferenceCompat) findPreference("enable_sip_video");
        mActivity.mOfferSipVideo = (SwitchPreferenceCompat) findPreference("offer_sip_video");
        mActivity.mAutoSendVideo = (SwitchPreferenceCompat) findPreference("auto_send_video");
        mActivity.mAutoSpeakerOn = (SwitchPreferenceCompat) findPreference("auto_speaker_on");
        mActivity.mGlobalip = (SwitchPreferenceCompat) findPreference("globalip");
        mActivity.mGlobalip3G = (SwitchPreferenceCompat) findPreference("globalip3G");
    }
}
