/*
 * Rebuilds a DataBlock from a parcel in the safe-parcel format. It reads fields until the end
 * offset taken from the object header, dispatches each on its id, skips ids it does not handle,
 * and checks the final position against that offset before calling the DataBlock constructor.
 */
package unnamed;

import android.os.Parcel;
import android.os.Parcelable;

public final class ParcelableDataCreator
  implements Parcelable.Creator
{
  @Override
  public final Object createFromParcel(Parcel parcel)
  {
    int end = SafeParcelReader.validateObjectHeader(parcel);
    BlockContext context = null;
    byte[] bytes = null;
    int[] ints = null;
    String[] strings = null;
    int[] moreInts = null;
    byte[][] byteArrays = null;
    // Field 8 defaults to true when the parcel lacks it; every other field defaults to null.
    boolean flag = true;
    BlockTokens[] tokens = null;
    while (parcel.dataPosition() < end)
    {
      int header = parcel.readInt();
      // the low 16 bits of the header hold the field id
      switch (0xFFFF & header)
      {
      // Skipping by the size in the header lets the loop continue past ids this reader does not
      // handle.
      default:
        SafeParcelReader.skipUnknownField(parcel, header);
        break;
      case 2:
        context = SafeParcelReader.createParcelable(parcel, header, BlockContext.CREATOR);
        break;
      case 3:
        bytes = SafeParcelReader.createByteArray(parcel, header);
        break;
      case 4:
        ints = SafeParcelReader.createIntArray(parcel, header);
        break;
      case 5:
        strings = SafeParcelReader.createStringArray(parcel, header);
        break;
      case 6:
        moreInts = SafeParcelReader.createIntArray(parcel, header);
        break;
      case 7:
        byteArrays = SafeParcelReader.createByteArrayArray(parcel, header);
        break;
      case 8:
        flag = SafeParcelReader.readBoolean(parcel, header);
        break;
      case 9:
        tokens = SafeParcelReader.createTypedArray(parcel, header, BlockTokens.CREATOR);
        break;
      }
    }
    // Confirms the read position matches the end offset reported by the header.
    SafeParcelReader.ensureAtEnd(parcel, end);
    return new DataBlock(context, bytes, ints, strings, moreInts, byteArrays, flag, tokens);
  }

  @Override
  public final Object[] newArray(int size)
  {
    return new DataBlock[size];
  }
}
