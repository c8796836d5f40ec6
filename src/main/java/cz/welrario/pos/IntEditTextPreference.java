/*
 * An EditTextPreference that stores its value as an int rather than a string, converting when
 * reading and writing.
 */
package cz.welrario.pos;

import android.content.Context;
import android.preference.EditTextPreference;
import android.util.AttributeSet;

public class IntEditTextPreference extends EditTextPreference {

    public IntEditTextPreference(Context context) {
        super(context);
    }

    public IntEditTextPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public IntEditTextPreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected String getPersistedString(String defaultReturnValue) {
        // The default argument is ignored; when nothing is stored, the field shows "-1".
        return String.valueOf(getPersistedInt(-1));
    }

    @Override
    protected boolean persistString(String value) {
        // Empty text, non-numeric text, or values outside the int range are refused and nothing
        // is stored.
        try {
            // Integer.valueOf accepts a leading sign, so "-5" and "+5" are both stored as ints.
            return persistInt(Integer.valueOf(value));
        } catch (NumberFormatException e) {
            return false;
        }
    }
}
