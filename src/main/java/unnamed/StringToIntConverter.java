/*
 * Two-way mapping between string keys and int values, used as a field converter and sent across
 * parcels. A HashMap holds string to int and a SparseArray holds int to string; addEntry and the
 * parcel constructor always fill both together. writeToParcel flattens the forward map into
 * StringToIntEntry items as field 2, and StringToIntConverterCreator reads them back, so the
 * reverse map is rebuilt on arrival. A key named gms_unknown, if present, is the fallback for
 * lookups that miss.
 */
package unnamed;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.SparseArray;

import java.util.ArrayList;
import java.util.HashMap;

@Keep
@SafeParcelAnnotations.Class(a = "StringToIntConverterCreator")
public final class StringToIntConverter extends SafeParcelable implements FastJsonResponse.FieldConverter {

    public static final Parcelable.Creator<StringToIntConverter> CREATOR = new StringToIntConverterCreator();
    @SafeParcelAnnotations.VersionField(a = 1)
    private final int versionCode;
    private final HashMap<String, Integer> stringToIntMap;
    private final SparseArray<String> intToStringMap;
    @SafeParcelAnnotations.Field(a = 2, b = "getSerializedMap")
    private final ArrayList<StringToIntEntry> serializedEntries;

    @SafeParcelAnnotations.Constructor
    StringToIntConverter(@SafeParcelAnnotations.ConstructorParam(a = 1) int version, @SafeParcelAnnotations.ConstructorParam(a = 2) ArrayList<StringToIntEntry> stringToIntEntries) {
        this.versionCode = version;
        this.stringToIntMap = new HashMap<>();
        this.intToStringMap = new SparseArray<>();
        this.serializedEntries = null;

        ArrayList<StringToIntEntry> entries = stringToIntEntries;
        // Each entry fills both maps, and later entries overwrite earlier ones. With (a,1) then
        // (b,1), both a and b map forward to 1, but 1 maps back only to b.
        for (StringToIntEntry entry : entries) {
            String key = entry.key;
            int value = entry.value;
            this.stringToIntMap.put(key, value);
            this.intToStringMap.put(value, key);
        }
    }

    @Keep

    public StringToIntConverter() {
        this.versionCode = 1;
        this.stringToIntMap = new HashMap<>();
        this.intToStringMap = new SparseArray<>();
        this.serializedEntries = null;
    }

    @Keep
    private StringToIntConverter addEntry(String key, int value) {
        this.stringToIntMap.put(key, value);
        this.intToStringMap.put(value, key);
        return this;
    }

    @Override
    public final void writeToParcel(Parcel parcel, int flags) {
        int header = SafeParcelWriter.beginObjectHeader(parcel, 20293);
        SafeParcelWriter.writeInt(parcel, 1, this.versionCode);
        // The list is built from the forward map alone, in HashMap iteration order, so entry order
        // on the wire is not fixed; the reverse map is never written.
        ArrayList arrayList = new ArrayList();
        for (String key : this.stringToIntMap.keySet()) {
            arrayList.add(new StringToIntEntry(key, this.stringToIntMap.get(key).intValue()));
        }
        SafeParcelWriter.writeTypedList(parcel, 2, arrayList);
        SafeParcelWriter.finishObjectHeader(parcel, header);
    }

    @Override
    public final Object convertBack(Object o) {
        Integer num = (Integer) o;
        String result = this.intToStringMap.get(num.intValue());
        // A missing int falls back to the string gms_unknown only when that key exists. With {a:1,
        // gms_unknown:0}, convertBack(5) gives gms_unknown and convertBack(1) gives a; without
        // that key, a miss gives null.
        if (result == null && this.stringToIntMap.containsKey("gms_unknown")) {
            return "gms_unknown";
        }
        return result;
    }

    @Override
    public final Object convert(Object o) {
        String key = (String) o;
        Integer result = this.stringToIntMap.get(key);
        // An unknown key returns the int stored under gms_unknown, or null if there is none. With
        // {a:1, gms_unknown:0}, convert(b) gives 0.
        if (result == null) {
            return this.stringToIntMap.get("gms_unknown");
        } else {
            return result;
        }
    }

    @Override
    public final int getTypeIn() {
        // Fixed type codes reported through the FieldConverter interface; they do not depend on
        // the entries held.
        return 7;
    }

    @Override
    public final int getTypeOut() {
        return 0;
    }

    @SafeParcelAnnotations.Class(a = "StringToIntConverterEntryCreator")
    public static final class StringToIntEntry extends SafeParcelable {
        public static final Parcelable.Creator<StringToIntEntry> CREATOR = new StringToIntEntryCreator();
        @SafeParcelAnnotations.VersionField(a = 1)
        private final int versionCode;
        @SafeParcelAnnotations.Field(a = 2)
        final String key;
        @SafeParcelAnnotations.Field(a = 3)
        final int value;

        @SafeParcelAnnotations.Constructor
        StringToIntEntry(@SafeParcelAnnotations.ConstructorParam(a = 1) int versionCode, @SafeParcelAnnotations.ConstructorParam(a = 2) String key, @SafeParcelAnnotations.ConstructorParam(a = 3) int value) {
            this.versionCode = versionCode;
            this.key = key;
            this.value = value;
        }

        /**
         * Local constructor that writeToParcel uses when flattening the map; it always sets
         * version 1.
         */
        StringToIntEntry(String key, int value) {
            this.versionCode = 1;
            this.key = key;
            this.value = value;
        }

        @Override
        public final void writeToParcel(Parcel parcel, int flags) {
            int header = SafeParcelWriter.beginObjectHeader(parcel, 20293);
            SafeParcelWriter.writeInt(parcel, 1, this.versionCode);
            SafeParcelWriter.writeString(parcel, 2, this.key, false);
            SafeParcelWriter.writeInt(parcel, 3, this.value);
            SafeParcelWriter.finishObjectHeader(parcel, header);
        }
    }

}
