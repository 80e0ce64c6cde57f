/*
 * Stand-in for the T store in-app purchase SDK's response (see IapPlugin): the products a request
 * answered for, and for a product info request the price as the store shows it.
 */
package com.skplanet.dodo;

import java.util.List;

public final class IapResponse {
    private final List<String> productIds;
    private final String price;

    IapResponse(List<String> productIds, String price) {
        this.productIds = productIds;
        this.price = price;
    }

    public List<String> getProductIds() {
        return productIds;
    }

    public String getPrice() {
        return price;
    }
}
