/*
 * Runs a single request and reply exchange with the payment terminal on its own thread. msg and
 * confirm must be set before start(); run then connects to the address from preferences, sends
 * msg, reads characters until a reply frame arrives, sends confirm and passes the reply or the
 * exception text to the listener. Unlike GPEPay, it sets no read timeout and calls the listener
 * directly on this thread, so listeners that touch the UI must switch threads themselves.
 */
package cz.welrario.pos.payment;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.Socket;

public class GPEPayThread extends Thread {
    protected String server_ip;
    protected int server_port;

    protected String msg;
    protected String confirm;

    protected SharedPreferences preferences;

    public static final String      EXT                 = Character.toString((char) 0x3);

    protected GPEPayInterface onEventListner;

    public void setOnEventListner(GPEPayInterface onEventListner) {
        this.onEventListner = onEventListner;
    }

    public GPEPayThread(Context context) {
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
        server_ip = preferences.getString("pref_payment_terminal_ip", "");
        server_port = preferences.getInt("pref_payment_terminal_port", 0);

    }

    public interface GPEPayInterface{
        void success(String message);
        void failure(String message);
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public void setConfirm(String confirm) {
        this.confirm = confirm;
    }

    public void run() {
        try
        {
            // Blocks until connected; errors here or during reading go to failure with the
            // exception's message.
            Socket socket = new Socket(server_ip,server_port);
            OutputStream os=socket.getOutputStream();
            OutputStreamWriter out = new OutputStreamWriter(os);
            out.write(msg);
            out.flush();
            
            InputStream is=socket.getInputStream();
            InputStreamReader in = new InputStreamReader(is, "ISO-8859-2");



            StringBuffer echo = new StringBuffer();
            boolean rightConfirm = false;
            long start = System.currentTimeMillis();

            String paymentMessage = "";
            // Same framing rule as GPEPay: frames ending in A5A5 clear the buffer, the first
            // longer frame without it is the reply, and end of stream leaves an empty reply.
            while (true) {
                int i = in.read();
                if (i == -1) {
                    break;
                }
                echo.append((char)i);
                System.out.println("echo: " + echo);
                if (echo.toString().endsWith(EXT)) {                                 //message ends by EXT (0x03)
                    String[] message = echo.toString().split(EXT);
                    for (int j = 0; j < message.length; j++) {
                        System.out.println(message[j]);
                        if (message[j].length() > 4 && !message[j].substring(message[j].length()-4).contains("A5A5")) {              //pokud v tom neni A5A5
                            paymentMessage = message[j];
                            rightConfirm = true;
                            break;
                        } else if (message[j].length() > 4){
                            echo = new StringBuffer();
                        }
                    }
                }
                if (rightConfirm) {
                    break;
                }
            }


            out.write(confirm);
            out.flush();
            socket.close();
            // Called on this worker thread, after the confirmation is sent and the socket is
            // closed.
            onEventListner.success(paymentMessage);

        }catch(Exception e)
        {
            System.out.println(e);
            onEventListner.failure(e.getMessage());
        }

    }
}
