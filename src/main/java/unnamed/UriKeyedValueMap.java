/*
 * Looks up a string value by URI and key in a nested map whose outer keys are URI strings.
 */
package unnamed;

import android.net.Uri;

import java.util.Map;

import javax.annotation.Nullable;

/** A mapping from Uri => (key => value). */
public final class UriKeyedValueMap {
  final Map<String, Map<String, String>> maps;

  UriKeyedValueMap(Map<String, Map<String, String>> configPackages) {
    maps = configPackages;
  }

  @Nullable
  private String lookup(@Nullable Uri uri, @Nullable String str, String key) {
    if (uri == null) {
      return null;
    }
    Map<String, String> map = maps.get(uri.toString());
    if (map == null) {
      return null;
    }
    if (str != null) {
      String valueOf = String.valueOf(str);
      key = String.valueOf(key);
      // The prefix is joined directly onto the key: prefix "ab_" with key "x" reads entry "ab_x".
      // A null URI, or one with no map, gives null.
      key = key.length() != 0 ? valueOf.concat(key) : new String(valueOf);
    }
    return map.get(key);
  }
}
