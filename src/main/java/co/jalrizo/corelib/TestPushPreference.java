/*
 * A Preference with no added behaviour; its constructor passes context and attributes straight
 * through.
 */
package co.jalrizo.corelib;

import android.content.Context;
import android.util.AttributeSet;

import androidx.preference.Preference;

public class TestPushPreference extends Preference {
    public TestPushPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
