// Stand-in for the Nexgo SmartConnect SDK, written from this app's callers (GpTomPay); JSON via Gson.
package cn.nexgo.smartconnect.model;

public class RegisterEntity {
    private String clientID;

    public void setClientID(String clientID) {
        this.clientID = clientID;
    }
}
