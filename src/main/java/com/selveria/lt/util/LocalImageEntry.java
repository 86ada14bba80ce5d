/*
 * Describes one picked local image and converts it to and from a Parcel and a JSON array string.
 * The Parcel constructor reads fields in exactly the order writeToParcel writes them, so the two
 * must change together. The JSON form carries id, path, cached path and orientation but not the
 * selection flag, and fromJson marks every entry it rebuilds as selected.
 */
package com.selveria.lt.util;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LocalImageEntry implements Parcelable{
    public String ID;
    public String Path;
    public String CachedPath;
    public int Orientation;
    public Boolean IsSelected = false;

    private final static String TAG = "LocalImageEntry";

    public static final Parcelable.Creator<LocalImageEntry> CREATOR = new Creator<LocalImageEntry>() {
        @Override
        public LocalImageEntry[] newArray(int size) {
            return new LocalImageEntry[size];
        }

        @Override
        public LocalImageEntry createFromParcel(Parcel source) {
            return new LocalImageEntry(source);
        }
    };

    /**
     * Read order must match writeToParcel: ID, Path, CachedPath, Orientation, then the selection
     * byte.
     */
    public LocalImageEntry(Parcel source) {
        ID = source.readString();
        Path = source.readString();
        CachedPath = source.readString();
        Orientation = source.readInt();
        // Any byte other than 1 reads back as false.
        IsSelected = source.readByte() == 1;
    }

    public LocalImageEntry(String imageID, String imagePath,
                           String cachedPath, int orientation, Boolean isSelected) {
        ID = imageID;
        Path = imagePath;
        CachedPath = cachedPath;
        Orientation = orientation;
        IsSelected = isSelected;
    }

    public LocalImageEntry(String imageID, String imagePath, int orientation) {
        this(imageID, imagePath, orientation, false);
    }

    /**
     * CachedPath starts as an empty string, which processUploadImages treats as not yet processed.
     */
    public LocalImageEntry(String imageID, String imagePath, int orientation, Boolean isSelected) {
        this(imageID, imagePath, "", orientation, isSelected);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(ID);
        dest.writeString(Path);
        dest.writeString(CachedPath);
        dest.writeInt(Orientation);
        dest.writeByte(IsSelected ? (byte) 1 : 0);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof LocalImageEntry)) return false;

        LocalImageEntry localImageEntry = (LocalImageEntry) o;

        // Equality uses only ID and Path, so entries that differ in cached path, orientation or
        // selection still compare equal. A null ID throws here.
        if (!ID.equals(localImageEntry.ID)) return false;
        if (!Path.equals(localImageEntry.Path)) return false;

        return true;
    }

    @Override
    public int hashCode() {
        // Always throws, so entries cannot serve as keys in a HashMap or members of a HashSet.
        throw new UnsupportedOperationException();
    }

    public static String toJSON(LocalImageEntry[] localImageEntrys) {
        // Null or empty input gives an empty string, not "[]".
        if (localImageEntrys == null || localImageEntrys.length == 0) {
            return "";
        }

        String imagesJSON = "";
        try {
            JSONArray jsonArray = new JSONArray();
            for (LocalImageEntry localImage : localImageEntrys) {
                JSONObject localImageObject = new JSONObject();
                // org.json's put removes the key when the value is null, so a null field is left
                // out of the object.
                localImageObject.put("id", localImage.ID);
                localImageObject.put("path", localImage.Path);
                localImageObject.put("cachedpath", localImage.CachedPath);
                localImageObject.put("orientation", localImage.Orientation);
                jsonArray.put(localImageObject);
            }
            // If building fails, the exception is swallowed and an empty string is returned.
            imagesJSON = jsonArray.toString();
        } catch (JSONException e) {
        }

        return imagesJSON;
    }

    public static LocalImageEntry[] fromJson(String jsonImagesArray) {
        LocalImageEntry[] localImageEntrys = null;
        try {
            JSONArray jsonImages = new JSONArray(jsonImagesArray);
            // An empty array returns null, the same as unparsable input.
            if (jsonImages != null && jsonImages.length() > 0) {
                int len = jsonImages.length();
                localImageEntrys = new LocalImageEntry[len];
                for (int i = 0; i < len; i++) {
                    JSONObject img = jsonImages.getJSONObject(i);
                    LocalImageEntry localImageEntry = new LocalImageEntry(
                            img.getString("id"), img.getString("path"),
                            img.getString("cachedpath"), img.getInt("orientation"), true);
                    localImageEntrys[i] = localImageEntry;
                }
            }
        } catch (JSONException e) {
            // Any missing key or wrong type in any element makes the whole result null, never a
            // partial array.
            localImageEntrys = null;
        }

        return localImageEntrys;
    }

}
