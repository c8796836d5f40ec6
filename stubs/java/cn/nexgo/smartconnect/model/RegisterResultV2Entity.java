// Stand-in for the Nexgo SmartConnect SDK, written from this app's callers (GpTomPay); JSON via Gson.
package cn.nexgo.smartconnect.model;

public class RegisterResultV2Entity {
    private String transactionId;

    public String getTransactionId() {
        return transactionId;
    }
}
