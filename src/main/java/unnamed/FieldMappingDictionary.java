/*
 * Holds, for each response class keyed by canonical name, a map from field name to its Field2
 * descriptor, along with the root class name, and carries them across a parcel. Writing flattens
 * the nested maps into a list of FieldMappingDictionaryEntry objects, each holding FieldMapPair
 * items. The parcel constructor rebuilds the maps from that list and then calls setOwners, so
 * every descriptor points back to this dictionary. A dictionary built with the public constructor
 * is filled through put and gets no owners unless setOwners is called.
 */
package unnamed;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

@Keep2
@SafeParcelAnnotations.Class(creator = "FieldMappingDictionaryCreator")
public final class FieldMappingDictionary extends SafeParcelable {
    public static final Parcelable.Creator<FieldMappingDictionary> CREATOR = new FieldMappingDictionaryCreator();
    @SafeParcelAnnotations.Field2(getter = "getSerializedDictionary", id = 2)
    private final ArrayList<FieldMappingDictionaryEntry> serializedDictionary;
    @SafeParcelAnnotations.Field2(getter = "getRootClassName", id = 3)
    final String rootClassName;
    @SafeParcelAnnotations.VersionField(id = 1)
    private final int version;
    /**
     * The outer key is a class canonical name and the inner key a field name. put replaces a
     * class's whole inner map.
     */
    final HashMap<String, Map<String, FastJsonResponse.Field2<?,?>>> dictionary;

    /**
     * Walks every inner map and sets each descriptor's owner field to this dictionary.
     */
    public final void setOwners() {
        for (String className : this.dictionary.keySet()) {
            Map map = (Map) this.dictionary.get(className);
            for (String fieldName : (Set<String>) map.keySet()) {
                ((FastJsonResponse.Field2) map.get(fieldName)).owner = this;
            }
        }
    }

    /**
     * Replaces each class's inner map with a new map holding the result of convert() for every
     * field. Swapping the value of an existing key does not change the key set, so the outer
     * iteration can continue.
     */
    private final void convertAll() {
        for (String className : this.dictionary.keySet()) {
            Map map = (Map) this.dictionary.get(className);
            HashMap hashMap = new HashMap();
            for (String fieldName : (Set<String>) map.keySet()) {
                hashMap.put(fieldName, ((FastJsonResponse.Field2) map.get(fieldName)).convert());
            }
            this.dictionary.put(className, hashMap);
        }
    }

    /**
     * Rebuilds the nested maps from the parceled entries. For example, one entry for class A with
     * pairs (x, f1) and (y, f2) becomes {A: {x: f1, y: f2}}. A repeated class or field name keeps
     * the later value. rootClassName must be non-null, or checkNotNull fails before any owners are
     * set.
     */
    @SafeParcelAnnotations.Constructor
    FieldMappingDictionary(@SafeParcelAnnotations.ConstructorParam(id = 1) int version, @SafeParcelAnnotations.ConstructorParam(id = 2) ArrayList<FieldMappingDictionaryEntry> entries, @SafeParcelAnnotations.ConstructorParam(id = 3) String rootClassName) {
        this.version = version;
        this.serializedDictionary = null;
        HashMap hashMap = new HashMap();
        int size = entries.size();
        for (int i = 0; i < size; i++) {
            FieldMappingDictionaryEntry entry = entries.get(i);
            String className = entry.className;
            HashMap fieldMap = new HashMap();
            int fieldCount = entry.fields.size();
            for (int j = 0; j < fieldCount; j++) {
                FieldMapPair fieldMapPair = entry.fields.get(j);
                fieldMap.put(fieldMapPair.fieldName, fieldMapPair.field);
            }
            hashMap.put(className, fieldMap);
        }
        this.dictionary = hashMap;
        this.rootClassName = (String) Preconditions.checkNotNull((Object) rootClassName);
        setOwners();
    }

    /**
     * Starts empty at version 1, with the given class's canonical name as root. Callers add maps
     * with put.
     */
    public FieldMappingDictionary(Class<? extends FastJsonResponse> cls) {
        this.version = 1;
        this.serializedDictionary = null;
        this.dictionary = new HashMap();
        this.rootClassName = cls.getCanonicalName();
    }

    public final void put(Class<? extends FastJsonResponse> cls, Map<String, FastJsonResponse.Field2<?,?>> map) {
        this.dictionary.put(cls.getCanonicalName(), map);
    }

    public final Map<String, FastJsonResponse.Field2<?,?>> get(String className) {
        return (Map) this.dictionary.get(className);
    }

    /**
     * Checks by canonical name, matching the key that put stores under.
     */
    public final boolean contains(Class<? extends FastJsonResponse> cls) {
        return this.dictionary.containsKey(cls.getCanonicalName());
    }

    private final String getRootClassName() {
        return this.rootClassName;
    }

    /**
     * Lists each class name followed by its field names and descriptors. The order follows HashMap
     * iteration and is not stable.
     */
    @Override
    public final String toString() {
        StringBuilder sb = new StringBuilder();
        for (String className : this.dictionary.keySet()) {
            sb.append(className).append(":\n");
            Map map = (Map) this.dictionary.get(className);
            for (String fieldName : (Set<String>) map.keySet()) {
                sb.append("  ").append(fieldName).append(": ");
                sb.append(map.get(fieldName));
            }
        }
        return sb.toString();
    }

    /**
     * Entries are rebuilt from the live map on every write, so maps added through put are
     * included.
     */
    @Override
    public final void writeToParcel(Parcel parcel, int i) {
        int header = SafeParcelWriter.beginObjectHeader(parcel, 20293);
        SafeParcelWriter.writeInt(parcel, 1, this.version);
        ArrayList arrayList = new ArrayList();
        for (String className : this.dictionary.keySet()) {
            arrayList.add(new FieldMappingDictionaryEntry(className, (Map) this.dictionary.get(className)));
        }
        SafeParcelWriter.writeTypedList(parcel, 2, arrayList);
        SafeParcelWriter.writeString(parcel, 3, this.rootClassName, false);
        SafeParcelWriter.finishObjectHeader(parcel, header);
    }
}
