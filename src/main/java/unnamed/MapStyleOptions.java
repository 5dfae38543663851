/*
 * Holds a map style as one JSON string and writes it into a Parcel as string field 2 inside a
 * SafeParcelWriter object header. The private fromResource helper reads a whole raw resource into
 * memory, decodes it as UTF-8 and wraps the text. Any IOException on the way out becomes a
 * Resources.NotFoundException.
 */
package unnamed;

import android.content.Context;
import android.content.res.Resources;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

@SafeParcelAnnotations.Class(creator="MapStyleOptionsCreator")
@SafeParcelAnnotations.Version(value=1)
public final class MapStyleOptions  extends SafeParcelable {

    private static final String TAG = "cew";

    public static final Parcelable.Creator<MapStyleOptions> CREATOR = new MapStyleOptionsCreator();

    @SafeParcelAnnotations.Field2(id=2, getter="getJson")
    private String json;

	@SafeParcelAnnotations.Constructor
    public MapStyleOptions(@SafeParcelAnnotations.ConstructorParam(id=2) String json) {
        this.json = json;
    }

    /**
     * The whole resource is buffered in memory before decoding, so a multi-byte UTF-8 character is
     * never split across reads.
     */
    private static MapStyleOptions fromResource(Context context, int resourceId) {
        InputStream inputStream = context.getResources().openRawResource(resourceId);
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            IOUtils.copyStream(inputStream, baos, true);
            byte[] byteArray = baos.toByteArray();
            String styleJsonStr = new String(byteArray, "UTF-8");
            return new MapStyleOptions(styleJsonStr);
        } catch (IOException e) {
            String stringValueOf = String.valueOf(e);
            // The capacity 37 covers the fixed text "Failed to read resource " (24 chars) and ": "
            // (2), plus 11 chars for the longest int, "-2147483648".
            StringBuilder sb = new StringBuilder((stringValueOf.length() + 37));
            sb.append("Failed to read resource ").append(resourceId).append(": ").append(stringValueOf);
            throw new Resources.NotFoundException(sb.toString());
        }
    }

	@Override
	public final void writeToParcel(Parcel parcel, int flags) {
		// The returned start position must be passed to finishObjectHeader after every field is
		// written.
		int headerStart = SafeParcelWriter.beginObjectHeader(parcel, 20293);
		SafeParcelWriter.writeString(parcel, 2, this.json, false);
		SafeParcelWriter.finishObjectHeader(parcel, headerStart);
	}
}
