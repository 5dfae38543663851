/*
 * Holds a package name with its signature string. Every instance gets the same flags value 129 and
 * allowTestKeys false. The getters are private, so the package reaches the values only through the
 * packageName, signature and flags fields.
 */
package unnamed;

public final class PackageSignature {

    public PackageSignature(@NonNull String packageName, @NonNull String signature) {
        this.packageName = packageName;
        this.signature = signature;
        this.allowTestKeys = false;
        this.flags = 129;
    }
    @NonNull
    private String getSignature() {
        return this.signature;
    }

    @NonNull
    private String getPackageName() {
        return this.packageName;
    }

    private int getFlags() {
        return this.flags;
    }


    @NonNull
    final String packageName;
    @NonNull
    final String signature;
    private final boolean allowTestKeys;
    final int flags;
}
