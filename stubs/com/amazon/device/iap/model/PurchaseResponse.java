// Stand-in for Amazon In-App Purchasing's PurchaseResponse (com.amazon.device.iap.model): the answer to one purchase request.
package com.amazon.device.iap.model;

public class PurchaseResponse {

    private final RequestStatus requestStatus;
    private final Receipt receipt;

    public PurchaseResponse(RequestStatus requestStatus, Receipt receipt) {
        this.requestStatus = requestStatus;
        this.receipt = receipt;
    }

    public RequestStatus getRequestStatus() {
        return requestStatus;
    }

    /**
     * Null unless the status is SUCCESSFUL.
     */
    public Receipt getReceipt() {
        return receipt;
    }

    public enum RequestStatus {SUCCESSFUL, FAILED}
}
