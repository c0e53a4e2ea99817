// Stand-in for the parcelable pair library: Parcelable creator chosen by kind (24 = parcel.ParcelablePair).
package pairs;

import android.os.Parcel;
import android.os.Parcelable;

import parcel.ParcelablePair;

public final class CreatorFactory implements Parcelable.Creator {
    public final int kind;

    public CreatorFactory(int kind) {
        this.kind = kind;
    }

    @Override
    public Object createFromParcel(Parcel source) {
        if (kind != 24) {
            throw new UnsupportedOperationException(String.valueOf(kind));
        }
        return new ParcelablePair(source);
    }

    @Override
    public Object[] newArray(int size) {
        if (kind != 24) {
            throw new UnsupportedOperationException(String.valueOf(kind));
        }
        return new ParcelablePair[size];
    }
}
