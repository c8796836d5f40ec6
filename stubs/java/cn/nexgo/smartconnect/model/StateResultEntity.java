// Stand-in for the Nexgo SmartConnect SDK, written from this app's callers (GpTomPay); JSON via Gson.
package cn.nexgo.smartconnect.model;

public class StateResultEntity {
    private int state;
    private String transactionId;

    public int getState() {
        return state;
    }

    public String getTransactionId() {
        return transactionId;
    }
}
