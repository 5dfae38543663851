/*
 * Defines the string constants for the debug, release, beta and alpha build types.
 */
package unnamed;

/**
 * Build type names.
 */
@SuppressWarnings("UnusedDeclaration")
public final class BuildTypes {

	public static final String BUILD_DEBUG = "debug";
	
	public static final String BUILD_RELEASE = "release";
	
	public static final String BUILD_BETA = "beta";

	public static final String BUILD_ALPHA = "alpha";
}
