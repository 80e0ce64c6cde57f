/* Stand-in for the Amazon Appstore SDK's ProductDataResponse: the catalogue's products asked for. */
package com.amazon.device.iap.model;

import java.util.Map;

public final class ProductDataResponse {
    public enum RequestStatus { SUCCESSFUL, FAILED }

    private final RequestStatus status;
    private final Map<String, Product> products;

    public ProductDataResponse(RequestStatus status, Map<String, Product> products) {
        this.status = status;
        this.products = products;
    }

    public RequestStatus getRequestStatus() {
        return status;
    }

    /** sku -> product, for the skus the catalogue has */
    public Map<String, Product> getProductData() {
        return products;
    }
}
