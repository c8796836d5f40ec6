// Stand-in for the Nexgo SmartConnect SDK, written from this app's callers (GpTomPay); JSON via Gson.
package cn.nexgo.smartconnect.model;

public class InquireResultEntity {
    private int result;
    private String amount;
    private String tipAmount;
    private String receiptNumber;
    private Boolean pinOk;
    private String terminalID;
    private String cardNumber;
    private String emvAppLable;
    private String merchantID;
    private String approvedCode;
    private String trasanctionID;
    private Integer transacitonType;
    private String sequenceNumber;
    private String batchNumber;
    private String emvAid;

    public int getResult() {
        return result;
    }

    public String getAmount() {
        return amount;
    }

    public String getTipAmount() {
        return tipAmount;
    }

    public String getReceiptNumber() {
        return receiptNumber;
    }

    public Boolean isPinOk() {
        return pinOk;
    }

    public String getTerminalID() {
        return terminalID;
    }

    public String getCardNumber() {
        return cardNumber;
    }

    public String getEmvAppLable() {
        return emvAppLable;
    }

    public String getMerchantID() {
        return merchantID;
    }

    public String getApprovedCode() {
        return approvedCode;
    }

    public String getTrasanctionID() {
        return trasanctionID;
    }

    public Integer getTransacitonType() {
        return transacitonType;
    }

    public String getSequenceNumber() {
        return sequenceNumber;
    }

    public String getBatchNumber() {
        return batchNumber;
    }

    public String getEmvAid() {
        return emvAid;
    }
}
