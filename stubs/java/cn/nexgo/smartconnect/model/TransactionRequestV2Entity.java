// Stand-in for the Nexgo SmartConnect SDK, written from this app's callers (GpTomPay); JSON via Gson.
package cn.nexgo.smartconnect.model;

public class TransactionRequestV2Entity {
    private String transactionID;
    private String originTransactionID;
    private String clientID;
    private String redirectPackageName;
    private Integer transactionType;
    private Integer cancelMode;
    private Long amount;
    private Long tipAmount;
    private Boolean printByPaymentApp;

    public void setTransactionID(String transactionID) {
        this.transactionID = transactionID;
    }

    public void setOriginTransactionID(String originTransactionID) {
        this.originTransactionID = originTransactionID;
    }

    public void setClientID(String clientID) {
        this.clientID = clientID;
    }

    public void setRedirectPackageName(String redirectPackageName) {
        this.redirectPackageName = redirectPackageName;
    }

    public void setTransactionType(int transactionType) {
        this.transactionType = transactionType;
    }

    public void setCancelMode(int cancelMode) {
        this.cancelMode = cancelMode;
    }

    public void setAmount(long amount) {
        this.amount = amount;
    }

    public void setTipAmount(long tipAmount) {
        this.tipAmount = tipAmount;
    }

    public void setPrintByPaymentApp(boolean printByPaymentApp) {
        this.printByPaymentApp = printByPaymentApp;
    }
}
