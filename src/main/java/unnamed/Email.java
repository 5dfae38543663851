/*
 * Holds one email address with a sourceType tag, as stored in ContactRecord's email list.
 * writeToParcel and readFromParcel carry both fields in the same order.
 */
package unnamed;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Objects;

public final class Email extends ReflectiveToString implements android.os.Parcelable   {
   /* Member Variables */
   public String address;
   public int sourceType;
   
   public static final Parcelable.Creator<Email> CREATOR = new Parcelable.Creator() {
      @Override
      public final Object[] newArray(int size) {
        return new Email[size];
      }

      @Override
      public final Object createFromParcel(Parcel in) {
        return new Email(in);
      }
   };
   
   /* PARCELABLE
    */
   @Override
   public final int describeContents()
   {
      return 0;
   }
         
   @Override
   public final void writeToParcel(Parcel parcel, int i)
   {
      // Must stay in the order readFromParcel reads: address, then sourceType.
      parcel.writeString(this.address);
      parcel.writeInt(this.sourceType);
   }

   public Email()
   {
      // Empty
   }
   
   public Email(Parcel in)
   {
      this.readFromParcel(in);
   }

   private void readFromParcel(Parcel parcel)
   {
      this.address = parcel.readString();
      this.sourceType = parcel.readInt();
   }
   
   @Override
   public final boolean equals(Object o)
   {
      if (this == o) 
      {
         return true;
      }
      if ((o == null) || (getClass() != o.getClass())) 
      {
         return false;
      }
      Email item = (Email) o;
      // Both fields count, so the same address with a different sourceType is not equal.
      // ContactRecord.addEmail compares only the address when it drops duplicates.
      return 
            (Objects.equals(this.sourceType, item.sourceType)) && 
            (Objects.equals(this.address, item.address));

   }

   @Override
   public final int hashCode()
   {
      return Objects.hash(this.sourceType, this.address);
   }
   
}
