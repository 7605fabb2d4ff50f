package co.jalrizo.corelib;

import android.content.Context;
import android.util.AttributeSet;

import androidx.preference.Preference;

/**
 * The dial-rules entry of the account screen; a click opens the rules through the fragment.
 */
public class DialRulePreference extends Preference {
    private SipPrefsFragment mListener;

    public DialRulePreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setExternalListener(SipPrefsFragment listener) {
        mListener = listener;
    }

    @Override
    protected void onClick() {
        if (mListener != null) {
            mListener.onPreferenceClick();
        }
    }
}
