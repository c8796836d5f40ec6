/*
 * Keeps the latest weight from a WeightService that it creates itself, registers with, and tells
 * to search right away in the constructor. Status messages are sent to Sentry, and the
 * reconnecting warning ends the retry loop; connection events are ignored.
 */
package cz.welrario.pos.Scale;

import android.content.Context;

import io.sentry.Sentry;

public class WeightState implements  WeightService.WeightBusInterface {
    protected double amount = 0.00;
    protected WeightService weightService;

    public WeightState(Context context) {
        weightService = new WeightService(context);
        weightService.setOnEventListner(this);
        weightService.findAndConnect();
    }

    public WeightService getWeightService() {
        return this.weightService;
    }

    @Override
    public void weightMessage(String str) {
        Sentry.captureMessage(str);
    }

    @Override

    public void weightConnected() { }

    @Override

    public void weightDisconnected() {}

    @Override

    public void weightRequest() {    }

    @Override
    public void scaleAmount(Double amount) {
        this.amount = amount;
    }

    @Override
    public void reconnectingMessage() {
        // reconnectIfNeed still finishes the attempt that triggered this call, and no further
        // attempt is posted.
        weightService.stopReconnecting();
    }

    public double getAmount() {
        return amount;
    }

}
