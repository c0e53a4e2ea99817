// Stand-in for the parcelable pair library: two strings written to and read from a Parcel.
package pairs;

import android.os.Parcel;
import android.os.Parcelable;

public class BasePair implements Parcelable {
    public final String first;
    public final String second;

    public BasePair(String first, String second) {
        this.first = first;
        this.second = second;
    }

    public BasePair(Parcel in) {
        this.first = in.readString();
        this.second = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(first);
        out.writeString(second);
    }
}
