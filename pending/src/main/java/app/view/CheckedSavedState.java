/*
 * Saved view state that adds one checked flag to the parent's state. The flag is written after the
 * parent's data as the int 1 or 0 and is read back in the same order, so the super call must come
 * first in both directions.
 */
package app.view;

import app.compat.StateCreator;
import app.state.ParcelableState;

import android.os.Parcel;
import android.os.Parcelable;

public final class CheckedSavedState extends ParcelableState {
    public static final Parcelable.Creator<CheckedSavedState> CREATOR = new StateCreator(2);
    public boolean checked;

    public CheckedSavedState(Parcel parcel, ClassLoader classLoader) {
        super(parcel, classLoader);
        classLoader = classLoader == null ? CheckedSavedState.class.getClassLoader() : classLoader;
        // Any stored value other than 1 reads as false.
        this.checked = parcel.readInt() == 1;
    }

    @Override // app.state.ParcelableState, android.os.Parcelable
    public final void writeToParcel(Parcel parcel, int i) {
        super.writeToParcel(parcel, i);
        parcel.writeInt(this.checked ? 1 : 0);
    }

    public CheckedSavedState(Parcelable parcelable) {
        super(parcelable);
    }
}
