/*
 * Parcelable value pairing a feature name with its version, written by writeToParcel in the
 * safe-parcel format (field 1 name, 2 legacy int version, 3 long version) and read back through
 * FeatureCreator. The long field uses -1 to mean unset, and getVersion then falls back to the
 * legacy int. equals, hashCode and toString all go through getVersion, so an instance with only
 * the legacy field set equals one holding the same value in the long field.
 */
package unnamed;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Arrays;

@Keep
@SafeParcelAnnotations.Class(creator="FeatureCreator")
public final class FeatureInfo extends SafeParcelable
{
  public static final Parcelable.Creator<FeatureInfo> CREATOR = new FeatureCreator();

  @SafeParcelAnnotations.Field2(id=1, getter="getName")
  public final String name;

  @SafeParcelAnnotations.Field2(id=2, getter="getOldVersion")
  @Deprecated
  private final int oldVersion;

  @SafeParcelAnnotations.Field2(id=3, getter="getVersion", defaultValue="-1")
  private final long version;

  @Keep
  private FeatureInfo(String name, long version)
  {
    this.name = name;
    this.version = version;
    // The legacy field is left at -1 here, so for these instances only the long version counts.
    this.oldVersion = -1;
  }

  @SafeParcelAnnotations.Constructor
  public FeatureInfo(@SafeParcelAnnotations.ConstructorParam(id=1)String name, @SafeParcelAnnotations.ConstructorParam(id=2)int oldVersion, @SafeParcelAnnotations.ConstructorParam(id=3)long version)
  {
    this.name = name;
    this.oldVersion = oldVersion;
    this.version = version;
  }

  @Keep
  private String getName()
  {
    return this.name;
  }

  // falls back to the old version field when no version is set
  @Keep
  public final long getVersion()
  {
    if (this.version == -1L)
      return this.oldVersion;
    return this.version;
  }

  @Override
  public final void writeToParcel(Parcel parcel, int flags)
  {
    int headerPosition = SafeParcelWriter.beginObjectHeader(parcel, 20293);
    SafeParcelWriter.writeString(parcel, 1, this.name, false);
    SafeParcelWriter.writeInt(parcel, 2, this.oldVersion);
    // Writing getVersion instead of the raw field means a legacy-only instance (version -1,
    // oldVersion 5) is sent with 5 in field 3 as well as in field 2.
    SafeParcelWriter.writeLong(parcel, 3, getVersion());
    SafeParcelWriter.finishObjectHeader(parcel, headerPosition);
  }

  @Override
  public final boolean equals(@Nullable2 Object other)
  {
    if ((other instanceof FeatureInfo))
    {
      FeatureInfo otherFeature = (FeatureInfo)other;
      if ((((this.name != null) && (this.name.equals(otherFeature.name))) || ((this.name == null) && (otherFeature.name == null))) && (getVersion() == otherFeature.getVersion()))
        return true;
    }
    return false;
  }

  @Override
  public final int hashCode()
  {
    return Arrays.hashCode(new Object[] { this.name, Long.valueOf(getVersion()) });
  }

  @Override
  public final String toString()
  {
    return DebugStrings.describe(this).add("name", this.name).add("version", getVersion()).toString();
  }
}
