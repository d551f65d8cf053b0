// Stands in for the store billing library's product: one subscription or minute packet on offer.
package lib.billing;

public class ProductDetail {
    public String offerId;
    // Months for a subscription, minutes for a packet.
    public int amount;
    public String price;
    public long priceMicros;
    public float discount;
}
