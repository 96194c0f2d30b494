// Stand-in for Amazon IAP's product data.
package com.amazon.device.iap.model;

public class Product {

    private final String sku, productType, price, title, description;

    public Product(String sku, String productType, String price, String title, String description) {
        this.sku = sku;
        this.productType = productType;
        this.price = price;
        this.title = title;
        this.description = description;
    }

    public String getSku() {
        return sku;
    }

    /**
     * This returns a String here, where Amazon IAP returns a ProductType enum.
     */
    public String getProductType() {
        return productType;
    }

    public String getPrice() {
        return price;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }
}
