package com.amazon.device.iap.model;

/** Stand-in for Amazon In-App Purchasing's Product: one product of the store catalogue. */
public final class Product {
    /**
     * Unlike the Amazon class, there is no getProductType or getDescription.
     */
    private final String sku;
    private final String title;
    private final String price;

    public Product(String sku, String title, String price) {
        this.sku = sku;
        this.title = title;
        this.price = price;
    }

    public String getSku() {
        return sku;
    }

    public String getTitle() {
        return title;
    }

    public String getPrice() {
        return price;
    }

    @Override
    public String toString() {
        return sku + " " + title + " " + price;
    }
}
