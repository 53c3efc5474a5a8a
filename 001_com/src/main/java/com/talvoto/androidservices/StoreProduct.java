/*
 * Copies the fields of a Play Billing ProductDetails into a plain object that fetchProducts hands
 * to its callers. The constructor reads the one-time purchase offer to get the formatted price,
 * the currency code and the price in micros. It converts micros to cents by dividing by 10,000.
 */
package com.talvoto.androidservices;

import com.android.billingclient.api.ProductDetails;

public class StoreProduct
{
    String itemType;
    String productId;
    String type;
    String price;
    int priceInCents;
    String currencyCode;
    String title;
    String description;

    public String getProductId()
    {
        return productId;
    }
    public String getType() {return type;}
    public String getPrice()
    {
        return price;
    }
    public int getPriceInCents()
    {
        return priceInCents;
    }
    public String getCurrencyCode()
    {
        return currencyCode;
    }
    public String getTitle()
    {
        return title;
    }
    public String getDescription()
    {
        return description;
    }

    /**
     * Worked example: 1,990,000 micros becomes 199 cents; if parsing fails, priceInCents keeps its
     * default of 0. itemType is stored as given, while type comes from the store's product type.
     */
    public StoreProduct(String itemType, ProductDetails details)
    {
        this.itemType = itemType;

        productId = details.getProductId();
        type = details.getProductType();
        title = details.getTitle();
        description = details.getDescription();

        final ProductDetails.OneTimePurchaseOfferDetails offerDetails = details.getOneTimePurchaseOfferDetails();

        String formattedPrice = offerDetails.getFormattedPrice();
        String priceMicros = offerDetails.getPriceAmountMicros() + "";
        currencyCode = offerDetails.getPriceCurrencyCode();

        try {
            priceInCents = (int)(Long.parseLong(priceMicros) / 10000);
        } catch (Exception e) {}

        price = formattedPrice;
    }

    public String toString()
    {
        return "StoreProduct:{ productId: " + productId + ", type: " + type + ", price: " + price + ", title: " + title + ", description: " + description + " }";
    }
}
