/*
 * Holds one class's slice of a FieldMappingDictionary: a class name and its fields as a list of
 * FieldMapPair. These are written under ids 1 to 3 and read back by
 * FieldMappingDictionaryEntryCreator.
 */
package unnamed;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Map;

@Keep2
@SafeParcelAnnotations.Class(creator = "FieldMappingDictionaryEntryCreator")
public final class FieldMappingDictionaryEntry extends SafeParcelable {
    public static final Parcelable.Creator<FieldMappingDictionaryEntry> CREATOR = new FieldMappingDictionaryEntryCreator();
    @SafeParcelAnnotations.VersionField(id = 1)
    private final int version;
    @SafeParcelAnnotations.Field2(id = 2)
    final String className;
    @SafeParcelAnnotations.Field2(id = 3)
    final ArrayList<FieldMapPair> fields;

    /**
     * Restores an entry exactly as read from a parcel, including a null field list.
     */
    @SafeParcelAnnotations.Constructor
    FieldMappingDictionaryEntry(@SafeParcelAnnotations.ConstructorParam(id = 1) int version, @SafeParcelAnnotations.ConstructorParam(id = 2) String className, @SafeParcelAnnotations.ConstructorParam(id = 3) ArrayList<FieldMapPair> fields) {
        this.version = version;
        this.className = className;
        this.fields = fields;
    }

    /**
     * Flattens a name-to-descriptor map into pairs in the map's iteration order. A null map gives
     * a null list rather than an empty one, while an empty map gives an empty list.
     */
    FieldMappingDictionaryEntry(String className, Map<String, FastJsonResponse.Field2<?,?>> map) {
        this.version = 1;
        this.className = className;
        ArrayList arrayList = null;
        if (map != null) {
            arrayList = new ArrayList();
            for (String fieldName : map.keySet()) {
                arrayList.add(new FieldMapPair(fieldName, map.get(fieldName)));
            }
        }
        this.fields = arrayList;
    }

    @Override
    public final void writeToParcel(Parcel parcel, int i) {
        int header = SafeParcelWriter.beginObjectHeader(parcel, 20293);
        SafeParcelWriter.writeInt(parcel, 1, this.version);
        SafeParcelWriter.writeString(parcel, 2, this.className, false);
        // The list is written as typed parcelables so that the reader can rebuild each item with
        // FieldMapPair.CREATOR.
        SafeParcelWriter.writeTypedList(parcel, 3, this.fields);
        SafeParcelWriter.finishObjectHeader(parcel, header);
    }
}
