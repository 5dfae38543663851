/*
 * Holds one chat attachment (file, location, place or vCard) in three forms: public fields, a JSON
 * string and a Parcel. setJson copies the JSON into the fields, while getJson rebuilds the string
 * from the fields. Field changes made after setJson therefore win, and JSON keys without a
 * matching field are dropped. fileId, remoteId and mimeType travel only in the Parcel, not in the
 * JSON. The is/has methods classify the attachment by which fields are set and by substrings of
 * mimeType.
 */
package unnamed;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

public final class ChatAttachment extends ReflectiveToString implements Parcelable {
  public String fileId;
  public String mimeType;
  public String remoteId;
  public TransferState uploadState;
  public String path;
  private String json;
  public String url;
  public String name;
  public String address;
  public String vcard;
  public Double longitude;
  public Double latitude;
  public int audioDuration;
  public long videoDuration;

  public ChatAttachment() {
    super();
  }

  public String toGeoJson() {
    if (hasLocation()) {
      // Rounds to six decimals: 52.1234567 becomes 52123456.7, rounds to 52123457 and divides back
      // to 52.123457.
      double lat = Math.round(this.latitude.doubleValue() * 1000000.0d) / 1000000.0d;
      double lon = Math.round(this.longitude.doubleValue() * 1000000.0d) / 1000000.0d;
      // Name and address are emitted only as a pair; if either lacks text, the object carries just
      // lat and long.
      return (ValueChecks.hasText(name) && ValueChecks.hasText(address)) ? new StringBuilder().append("{\"lat\":").append(lat).append(",\"long\":").append(lon).append(",\"name\":\"").append(name).append("\",\"address\":\"")
          .append(address).append("\"}").toString() : new StringBuilder().append("{\"lat\":").append(lat).append(",\"long\":").append(lon).append("}").toString();
    }
    return null;
  }

  public String getJson() {
    buildJson();

    return json;
  }

  public void setJson(String json) {
    this.json = json;

    parseJson();
  }

  /**
   * A missing key leaves its field unchanged. A JSONException, such as a value of the wrong type,
   * is printed and ends parsing at that key, keeping the values already read.
   */
  private void parseJson() {
    JSONObject object = null;

    try {
      object = new JSONObject(json);

      if (object.has("upDownloadState")) {
        // valueOf needs the exact constant name; any other string throws IllegalArgumentException,
        // which the JSONException catch does not handle.
        uploadState = TransferState.valueOf((String) object.get("upDownloadState"));
      }

      if (object.has("path")) {
        path = (String) object.get("path");
      }

      if (object.has("lat")) {
        latitude = Double.valueOf(object.getDouble("lat"));
      }

      if (object.has("long")) {
        longitude = Double.valueOf(object.getDouble("long"));
      }

      if (object.has("name")) {
        name = object.getString("name");
      }

      if (object.has("address")) {
        address = object.getString("address");
      }

      if (object.has("vcard")) {
        vcard = object.getString("vcard");
      }

      if (object.has("audioDuration")) {
        audioDuration = object.getInt("audioDuration");
      }

      if (object.has("videoDuration")) {
        videoDuration = object.getInt("videoDuration");
      }

      if (object.has("url")) {
        url = object.getString("url");
      }
    } catch (JSONException e) {
      e.printStackTrace();
    }
  }

  /**
   * Optional keys are written only when set, but both durations are always written. An attachment
   * with nothing set therefore yields just the two duration keys, each 0.
   */
  private void buildJson() {
    JSONObject object = null;

    try {
      object = new JSONObject();

      if (uploadState != null) {
        object.put("upDownloadState", uploadState.toString());
      }

      if (ValueChecks.hasText(path)) {
        object.put("path", path);
      }

      if (latitude != null) {
        object.put("lat", latitude);
      }

      if (longitude != null) {
        object.put("long", longitude);
      }

      if (ValueChecks.hasText(name)) {
        object.put("name", name);
      }

      if (ValueChecks.hasText(address)) {
        object.put("address", address);
      }

      if (ValueChecks.hasText(vcard)) {
        object.put("vcard", vcard);
      }

      object.put("audioDuration", audioDuration);
      object.put("videoDuration", videoDuration);

      if (ValueChecks.hasText(url)) {
        object.put("url", url);
      }

      json = object.toString();
    } catch (JSONException e) {
      e.printStackTrace();
    }
  }

  public boolean hasLocation() {
    return (longitude != null) && (latitude != null);
  }

  public boolean hasPlace() {
    return hasLocation() && ValueChecks.hasText(name) && ValueChecks.hasText(address);
  }

  public boolean isImage() {
    // The media checks need a local path plus a mimeType containing the type word, so an image
    // MIME type with no path is not an image. isVcard instead needs the vCard text itself.
    return ValueChecks.hasText(path) && ValueChecks.hasText(mimeType) && mimeType.contains("image");
  }

  public boolean isAudio() {
    return ValueChecks.hasText(path) && ValueChecks.hasText(mimeType) && mimeType.contains("audio");
  }

  public boolean isVideo() {
    return ValueChecks.hasText(path) && ValueChecks.hasText(mimeType) && mimeType.contains("video");
  }

  public boolean isVcard() {
    return ValueChecks.hasText(vcard) && ValueChecks.hasText(mimeType) && mimeType.contains("vcard");
  }

  public String getThreadId() {
    return remoteId;
  }

  public void setData(String data) {
    setJson(data);
  }

  public boolean isReady() {
    // A finished transfer in either direction counts as ready; a null state and every other state
    // do not.
    return uploadState == TransferState.FINISH_UPLOAD || uploadState == TransferState.FINISH_DOWNLOAD;
  }

  public boolean isGeoLocation() {
    return hasLocation();
  }

  public boolean isGeoPlace() {
    return hasPlace();
  }

  public boolean isContact() {
    return isVcard();
  }

  public boolean isMedia() {
    return isAudio() || isImage() || isVideo();
  }

  public String getFileName() {
    return ValueChecks.hasText(path) ? FileUtils.getFileName(path) : null;
  }

  public int describeContents() {
    return 0;
  }

  /**
   * Fields are written in a fixed order that readFields must read back exactly. A new field has to
   * go at the same position in both methods.
   */
  public void writeToParcel(Parcel out, int flags) {
    out.writeValue(fileId);
    out.writeValue(remoteId);
    out.writeValue(json);
    out.writeValue(mimeType);
    out.writeValue(url);
    out.writeValue(path);
    out.writeValue(latitude);
    out.writeValue(longitude);
    out.writeValue(vcard);
    out.writeValue(name);
    out.writeValue(address);
    out.writeValue(Integer.valueOf(audioDuration));
    out.writeValue(uploadState);
    out.writeValue(Long.valueOf(videoDuration));
  }

  private void readFields(Parcel in) {
    fileId = ((String) in.readValue(String.class.getClassLoader()));
    remoteId = ((String) in.readValue(String.class.getClassLoader()));
    json = ((String) in.readValue(String.class.getClassLoader()));
    mimeType = ((String) in.readValue(String.class.getClassLoader()));
    url = ((String) in.readValue(String.class.getClassLoader()));
    path = ((String) in.readValue(String.class.getClassLoader()));
    latitude = ((Double) in.readValue(Double.class.getClassLoader()));
    longitude = ((Double) in.readValue(Double.class.getClassLoader()));
    vcard = ((String) in.readValue(String.class.getClassLoader()));
    name = ((String) in.readValue(String.class.getClassLoader()));
    address = ((String) in.readValue(String.class.getClassLoader()));
    // writeToParcel always writes the durations boxed and non-null, so unboxing here holds for
    // parcels it produced.
    audioDuration = ((Integer) in.readValue(Integer.class.getClassLoader())).intValue();
    uploadState = ((TransferState) in.readValue(TransferState.class.getClassLoader()));
    videoDuration = ((Long) in.readValue(Long.class.getClassLoader())).longValue();
  }

  public ChatAttachment(Parcel in) {
    readFields(in);
  }

  /**
   * Android uses CREATOR to rebuild instances from a Parcel through the Parcel constructor.
   */
  public static final Parcelable.Creator<ChatAttachment> CREATOR = new Parcelable.Creator() {
    public ChatAttachment createFromParcel(Parcel in) {
      return new ChatAttachment(in);
    }

    public ChatAttachment[] newArray(int size) {
      return new ChatAttachment[size];
    }
  };

  public static enum TransferState {
    MANUAL_DOWNLOAD, UPLOADING, DOWNLOADING, ERROR_UPLOAD, ERROR_DOWNLOAD, FINISH_UPLOAD, FINISH_DOWNLOAD, FILE_NOT_EXISTS;
  }
}
