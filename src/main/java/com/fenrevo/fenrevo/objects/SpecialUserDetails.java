/*
 * Carries a special user's name and picture URI in two forms: Gson JSON text from toString, and a
 * Parcel for passing between Android components. Either field may be null; Parcel strings keep the
 * null, and Gson by default leaves null fields out of the JSON.
 */
package com.fenrevo.fenrevo.objects;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.Gson;

/**
 * The public name and picture of a special (institutional) user; toString() is its JSON (Room
 * column). Java, so that Room's processor can read the users table's column type.
 */
public class SpecialUserDetails implements Parcelable {
    private String name;
    private String pictureUri;

    public SpecialUserDetails(String name, String pictureUri) {
        this.name = name;
        this.pictureUri = pictureUri;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPictureUri() {
        return pictureUri;
    }

    public void setPictureUri(String pictureUri) {
        this.pictureUri = pictureUri;
    }

    @Override
    public String toString() {
        return new Gson().toJson(this);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order must match the reads in CREATOR, name first and then pictureUri;
        // swapping one side would put the URI into the name.
        dest.writeString(name);
        dest.writeString(pictureUri);
    }

    public static final Creator<SpecialUserDetails> CREATOR = new Creator<SpecialUserDetails>() {
        @Override
        public SpecialUserDetails createFromParcel(Parcel in) {
            // Java evaluates arguments left to right, so the first readString becomes name and the
            // second pictureUri.
            return new SpecialUserDetails(in.readString(), in.readString());
        }

        @Override
        public SpecialUserDetails[] newArray(int size) {
            return new SpecialUserDetails[size];
        }
    };
}
