/*
 * A plain holder of one order's values, handed with a role to uluGooglePay.
 */
package com.mitetor;

public class ULUOrder {
    /**
     * Strings stay null and the price 0.0 until set; nothing here checks them.
     */
    private String cpOrderId;
    private String productId;
    private String productName;
    /**
     * A double, so a price such as 0.99 is stored in binary and may not be exact.
     */
    private double productPrice;
    private String extrasParams;

    public String getCpOrderId() {
        return cpOrderId;
    }

    public void setCpOrderId(String cpOrderId) {
        this.cpOrderId = cpOrderId;
    }

    public String getProductId() {
        return productId;
    }

    public void setProductId(String productId) {
        this.productId = productId;
    }

    public String getProductName() {
        return productName;
    }

    public void setProductName(String productName) {
        this.productName = productName;
    }

    public double getProductPrice() {
        return productPrice;
    }

    public void setProductPrice(double productPrice) {
        this.productPrice = productPrice;
    }

    public String getExtrasParams() {
        return extrasParams;
    }

    public void setExtrasParams(String extrasParams) {
        this.extrasParams = extrasParams;
    }
}
