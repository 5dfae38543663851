/*
 * Lower-case identifier strings for providers, kept as constants so comparisons share one
 * spelling.
 */
package unnamed;

public final class ProviderNames {
    public final static String PROVIDER_BRIBEVIK = "bribevik";
    public final static String PROVIDER_MELITA = "melita";
    public final static String PROVIDER_ALLTEL = "alltel";
    public final static String PROVIDER_NETCOLOGNE = "netcologne";
    public final static String PROVIDER_FAIBATALK = "faibatalk";
    public final static String PROVIDER_DIOMERC = "diomerc";
}
