/*
 * Polls a weight every 200 ms. A Timer thread posts to a Handler, and the posted Runnable reads
 * the value from the MainBackofficeActivity passed as context and gives it to the listener. The
 * context must be that activity, and setOnEventListner must be called before polling starts.
 */
package cz.welrario.pos.Scale;

import android.content.Context;
import android.os.Handler;

import cz.welrario.pos.MainBackofficeActivity;

import java.util.Timer;
import java.util.TimerTask;

public class Scale {
    public interface ScaleInterface {
        void scaleAmount(Double amount);
    }
    protected Context context;
    protected ScaleInterface onEventListner;
    /**
     * Bound to the looper of the thread that constructs this object, so the listener runs there
     * rather than on the Timer thread.
     */
    protected Handler handler = new Handler();
    protected Timer t = new Timer();
    protected TimerTask mTimerTask;

    public Scale(Context context) {
        this.context = context;
    }
    public void setOnEventListner(ScaleInterface onEventListner) {
        this.onEventListner = onEventListner;
    }

    public void stopWeightTaskViaFTDI() {
        if(mTimerTask != null) {
            mTimerTask.cancel();
        }
    }

    public void startWeightTaskViaFTDI() {
        // Call stop before starting again: only the newest task is kept, so stop cancels just that
        // one.
        mTimerTask = new TimerTask() {
            public void run() {
                handler.post(new Runnable() {
                    public void run() {
                        onEventListner.scaleAmount(((MainBackofficeActivity)context).getDataFromWeightViaFTDI());
                    }});
            }};
        t.schedule(mTimerTask, 0, 200);
    }

    public boolean isWeighOpen(){
        return ((MainBackofficeActivity)context).isWeighOpen();
    }
}
