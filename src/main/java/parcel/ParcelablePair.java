/*
 * Holds two strings in a BasePair and rebuilds them from a Parcel, with CREATOR supplied by
 * CreatorFactory(24).
 */
package parcel;

import android.os.Parcel;
import android.os.Parcelable;

import pairs.BasePair;
import pairs.CreatorFactory;

public final class ParcelablePair extends BasePair {
    public static final Parcelable.Creator<ParcelablePair> CREATOR =
        new CreatorFactory(24);

    public ParcelablePair(String first, String second) {
        super(first, second);
    }

    public ParcelablePair(Parcel in) {
        super(in);
    }
}
