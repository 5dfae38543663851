/*
 * Holds one store product's details as public string fields, with the price both as display text
 * and as a micros amount, all kept as received strings.
 */
package unnamed;

/**
 * One in-app product as the store describes it (SKU details).
 */
public final class BillingProduct extends ReflectiveToString
{
    public String productId;
    public String type;
    public String price;
    public String priceAmountMicros;
    public String priceCurrencyCode;
    public String title;
    public String description;
}
