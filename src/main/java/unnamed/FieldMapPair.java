/*
 * Pairs a field name with its Field2 descriptor so that a name-to-field map can be written as a
 * list of parcelable items. FieldMapPairCreator reads what writeToParcel writes, using the same
 * ids 1 to 3.
 */
package unnamed;

import android.os.Parcel;
import android.os.Parcelable;

@Keep2
@SafeParcelAnnotations.Class(creator = "FieldMapPairCreator")
public final class FieldMapPair extends SafeParcelable {
    public static final Parcelable.Creator<FieldMapPair> CREATOR = new FieldMapPairCreator();
    @SafeParcelAnnotations.VersionField(id = 1)
    private final int version;
    @SafeParcelAnnotations.Field2(id = 2)
    final String fieldName;
    @SafeParcelAnnotations.Field2(id = 3)
    final FastJsonResponse.Field2<?,?> field;

    /**
     * Used by the creator to restore all three parcel fields exactly as they were read.
     */
    @SafeParcelAnnotations.Constructor
    FieldMapPair(@SafeParcelAnnotations.ConstructorParam(id = 1) int version, @SafeParcelAnnotations.ConstructorParam(id = 2) String fieldName, @SafeParcelAnnotations.ConstructorParam(id = 3) FastJsonResponse.Field2<?,?> field) {
        this.version = version;
        this.fieldName = fieldName;
        this.field = field;
    }

    /**
     * Builds a fresh pair at version 1, as FieldMappingDictionaryEntry does when it flattens a
     * map.
     */
    FieldMapPair(String fieldName, FastJsonResponse.Field2<?,?> field) {
        this.version = 1;
        this.fieldName = fieldName;
        this.field = field;
    }

    @Override
    public final void writeToParcel(Parcel parcel, int i) {
        int header = SafeParcelWriter.beginObjectHeader(parcel, 20293);
        SafeParcelWriter.writeInt(parcel, 1, this.version);
        SafeParcelWriter.writeString(parcel, 2, this.fieldName, false);
        // The nested Field2 is written with the same flags that were passed to this method.
        SafeParcelWriter.writeParcelable(parcel, 3, this.field, i);
        SafeParcelWriter.finishObjectHeader(parcel, header);
    }
}
