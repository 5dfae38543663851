/*
 * Computes a SHA1 digest of a package's signing certificate and looks up MessageDigest instances.
 * A context helper wraps the context through Compat on API 24 and later.
 */
package unnamed;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.Signature;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

@Keep
public final class PackageSignatures {
    private static volatile int cachedVersion = -1;

    @Keep
    private static byte[] getSignature(Context context, String packageName) throws PackageManager.NameNotFoundException {
        Signature[] signatureArr = PackageInfoProviderFactory.get(context).getPackageInfo(packageName, 64).signatures;
        if (!(signatureArr == null || signatureArr.length != 1)) {
            MessageDigest digest = getDigest("SHA1");
            if (digest != null) {
                return digest.digest(signatureArr[0].toByteArray());
            }
        }
        return null;
    }

    public static MessageDigest getDigest(String algorithm) {
        // Tries getInstance up to twice, swallowing NoSuchAlgorithmException, and returns null if
        // neither attempt yields an instance.
        for (int i = 0; i < 2; i++) {
            try {
                MessageDigest instance = MessageDigest.getInstance(algorithm);
                if (instance != null) {
                    return instance;
                }
            } catch (NoSuchAlgorithmException e) {
            }
        }
        return null;
    }

    @Deprecated
    @Keep
    @TargetApi(24)
    private static Context getCompatContext(Context context) {
        // On earlier releases the original context is returned unchanged.
        if (Compat.isAtLeastN()) {
            return Compat.wrap(context);
        }
        return context;
    }
}
