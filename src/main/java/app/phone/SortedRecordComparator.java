/*
 * Comparator with two modes chosen by kind. Mode 0 orders PhoneObservations by capture time using
 * the delegate as a Comparator. Any other kind orders MaterialButtons within the delegate toggle
 * group. The delegate must match the mode, or the casts throw ClassCastException.
 */
package app.phone;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.button.MaterialButtonToggleGroup;

import java.util.Comparator;

public final class SortedRecordComparator implements Comparator {
    /**
     * 0 selects the timestamp mode; any other value selects the button mode.
     */
    public final int kind;
    public final Object delegate;

    public SortedRecordComparator(Object delegate, int kind) {
        this.kind = kind;
        this.delegate = delegate;
    }

    @Override
    public final int compare(Object first, Object second) {
        switch (this.kind) {
            case 0:
                // The capture times are passed to the delegate comparator, which sets the
                // ascending or descending direction.
                return ((Comparator) this.delegate).compare(((PhoneObservation) first).getCapturedAtUnixMs(), ((PhoneObservation) second).getCapturedAtUnixMs());
            default:
                MaterialButton materialButton = (MaterialButton) first;
                MaterialButton materialButton2 = (MaterialButton) second;
                MaterialButtonToggleGroup materialButtonToggleGroup = (MaterialButtonToggleGroup) this.delegate;
                // Orders buttons by checked state first (false before true), then unpressed before pressed,
                // then by child index in the group.
                int compareTo = Boolean.valueOf(materialButton.isChecked()).compareTo(Boolean.valueOf(materialButton2.isChecked()));
                if (compareTo == 0) {
                    compareTo = Boolean.valueOf(materialButton.isPressed()).compareTo(Boolean.valueOf(materialButton2.isPressed()));
                    if (compareTo == 0) {
                        // Example: two unchecked, unpressed buttons at indices 3 and 1 give a
                        // positive result, so the button at index 1 sorts first.
                        compareTo = Integer.valueOf(materialButtonToggleGroup.indexOfChild(materialButton)).compareTo(Integer.valueOf(materialButtonToggleGroup.indexOfChild(materialButton2)));
                    }
                }
                return compareTo;
        }
    }
}
