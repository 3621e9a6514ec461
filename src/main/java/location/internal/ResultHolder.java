/*
 * Holds a call's Status as a Result and rebuilds one from a safe-parcel: CREATOR walks the field
 * headers up to the object's end, reads field 1 as the Status and skips every other field.
 */
package location.internal;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

/** The FusedLocationProviderResult a {@link ResultCallbackBase} receives: the status of the call. */
final class ResultHolder implements Result {
  static final Parcelable.Creator<ResultHolder> CREATOR = new Parcelable.Creator<ResultHolder>() {
    @Override
    public ResultHolder createFromParcel(Parcel parcel) {
      int end = SafeParcelReader.validateObjectHeader(parcel);
      // Stays null when the parcel carries no field 1, so getStatus then returns null.
      Status status = null;
      while (parcel.dataPosition() < end) {
        int header = SafeParcelReader.readHeader(parcel);
        if (SafeParcelReader.getFieldId(header) == 1) {
          status = SafeParcelReader.createParcelable(parcel, header, Status.CREATOR);
        } else {
          // Skipping by the header's length keeps the following fields aligned when unknown ids
          // appear.
          SafeParcelReader.skipUnknownField(parcel, header);
        }
      }
      SafeParcelReader.ensureAtEnd(parcel, end);
      return new ResultHolder(status);
    }

    @Override
    public ResultHolder[] newArray(int size) {
      return new ResultHolder[size];
    }
  };

  private final Status status;

  ResultHolder(Status status) {
    this.status = status;
  }

  @Override
  public Status getStatus() {
    return status;
  }
}
