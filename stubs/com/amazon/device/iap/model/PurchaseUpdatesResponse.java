// Stand-in for Amazon In-App Purchasing's PurchaseUpdatesResponse (com.amazon.device.iap.model): the receipts the account holds.
package com.amazon.device.iap.model;

import java.util.List;

public class PurchaseUpdatesResponse {

    private final RequestStatus requestStatus;
    private final List<Receipt> receipts;

    public PurchaseUpdatesResponse(RequestStatus requestStatus, List<Receipt> receipts) {
        this.requestStatus = requestStatus;
        this.receipts = receipts;
    }

    public RequestStatus getRequestStatus() {
        return requestStatus;
    }

    public List<Receipt> getReceipts() {
        return receipts;
    }

    /**
     * Amazon's RequestStatus also has NOT_SUPPORTED, which this stub lacks.
     */
    public enum RequestStatus {SUCCESSFUL, FAILED}
}
