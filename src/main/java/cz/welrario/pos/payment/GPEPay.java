/*
 * Drives a card payment terminal over TCP. Each public command builds a request framed by STX and
 * EXT, with a timestamped header, the body length as hex and a CRC-16 of the body. sendMessage
 * then opens a new socket on a worker thread, sends the request, waits for the terminal's reply
 * frame and answers it with a confirmation frame. Replies and progress return through a Handler to
 * the thread that issued the command. There, success parses a payment reply into the shared
 * payment object and saves it, while failure and log report to the listener. The payment field
 * links a command to its reply; service commands clear it and receive the raw reply instead.
 */
package cz.welrario.pos.payment;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.preference.PreferenceManager;

import com.activeandroid.query.Select;

import cz.welrario.pos.models.ExchangeRates;
import cz.welrario.pos.models.PaymentsInOrders;
import cz.welrario.pos.utils.CRCUtil;
import cz.welrario.pos.utils.Utils;

import io.sentry.Sentry;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.Socket;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class GPEPay {
    /**
     * ASCII control characters used in frames: STX opens a frame, EXT closes it, FS comes before
     * each body field and SP pads the header.
     */
    public static final String      FS                  = Character.toString((char) 0x1c);
    public static final String      US                  = Character.toString((char) 0x1f);
    public static final String      GS                  = Character.toString((char) 0x1d);
    public static final String      RS                  = Character.toString((char) 0x1e);
    public static final String      SP                  = Character.toString((char) 0x20);
    public static final String      STX                 = Character.toString((char) 0x2);
    public static final String      EXT                 = Character.toString((char) 0x3);


    public static final String FAILURE_MESSAGE_USER_CANCEL = "User Cancel";


    /**
     * Terminal address read from preferences, with an empty string and 0 when unset; each command
     * opens its socket with the values held at that moment.
     */
    protected String server_ip = null;
    protected int server_port = 0;
    /**
     * Replaced on every sendMessage with a Handler bound to the calling thread, so success,
     * failure and log callbacks run on whichever thread issued the latest command.
     */
    protected Handler handler;
    protected GPEPayInterface onEventListner;
    protected SharedPreferences preferences;

    private String mServerMessage;

    private boolean mRun = false;

    private PrintWriter mBufferOut;
    private BufferedReader mBufferIn;

    private DataInputStream input = null;
    private DataOutputStream out;
    protected Socket socket;

    /**
     * Payment the current command belongs to, or null for service commands; the posted reply
     * handlers read it when they run, so a new command started before the callback arrives changes
     * which payment receives the reply.
     */
    protected PaymentsInOrders payment;



    public GPEPay(Context context) {
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
        server_ip = preferences.getString("pref_payment_terminal_ip", "");
        server_port = preferences.getInt("pref_payment_terminal_port", 0);

    }

    /**
     * Only rereads the address; no socket is held between commands, so the next command connects
     * using the new values.
     */
    public void reConnect() {
        server_ip = preferences.getString("pref_payment_terminal_ip", "");
        server_port = preferences.getInt("pref_payment_terminal_port", 0);

    }

    public void setOnEventListner(GPEPayInterface onEventListner) {
        this.onEventListner = onEventListner;
    }




    /**
     * Callbacks, all delivered on the Handler's thread: GPEResponse after a payment reply is
     * parsed and saved, GPEMessage for logged traffic (fatal false) and for a service command's
     * raw reply (fatal true), and PaymentFailure, whose payment is null for failed service
     * commands.
     */
    public interface GPEPayInterface{
        void GPEResponse(PaymentsInOrders payment);
        void GPEMessage(String message, boolean fatal);
        void PaymentFailure(String message, PaymentsInOrders payment);
    }


    public void reinit() {
        stopClient();
    }




    /**
     * The amount is sent in hundredths: 125.50 rounds to 12550, giving body FS B12550 FS T00,
     * which is 11 characters, so the header carries length 000b. The request text is stored on the
     * payment before it is sent.
     */
    public void standartPayment(PaymentsInOrders payment) {
        this.payment = payment;

        // Twelve-digit local timestamp, placed in both the request header and its confirmation
        // header.
        SimpleDateFormat sd = new SimpleDateFormat("yyMMddHHmmss");
        String date = sd.format(new Date(System.currentTimeMillis()));

        String body = FS + "B" + (int) Utils.round(payment.getReceivedAmount() * 100, 0) + FS + "T00";
        // The header is STX, B001, eight spaces, the timestamp, 0000, the body length as four
        // lowercase hex digits and the CRC of the body alone, followed by the body and EXT.
        String message = STX + "B001" + SP + SP + SP + SP + SP + SP + SP + SP + date + "0000" +
                String.format("%04x", body.length()) + CRCUtil.getCRC16CCITT(body, 0x1021, 0x0000, false) + body + EXT;

        // Confirmation frame sent after the reply arrives; it repeats the request's header without
        // a body and ends in A5A5, the marker the reader uses to skip frames that are not the
        // reply.
        String confirm = STX + "B001" + SP + SP + SP + SP + SP + SP + SP + SP + date + "00000000A5A5" + EXT;
        System.out.println(message);
        payment.setRequest(message);
        sendMessage(message, confirm);


    }


    /**
     * The service commands below differ from standartPayment only in the body code and in clearing
     * payment, so success passes their reply to GPEMessage as fatal instead of parsing it.
     */
    public void lastResponse() {
        this.payment = null;

        SimpleDateFormat sd = new SimpleDateFormat("yyMMddHHmmss");
        String date = sd.format(new Date(System.currentTimeMillis()));

        String body = FS + "T17";
        String message = STX + "B001" + SP + SP + SP + SP + SP + SP + SP + SP + date + "0000" +
                String.format("%04x", body.length()) + CRCUtil.getCRC16CCITT(body, 0x1021, 0x0000, false) + body + EXT;
        String confirm = STX + "B001" + SP + SP + SP + SP + SP + SP + SP + SP + date + "00000000A5A5" + EXT;
        System.out.println(message);
        sendMessage(message, confirm);


    }


    public void closeDay() {
        this.payment = null;

        SimpleDateFormat sd = new SimpleDateFormat("yyMMddHHmmss");
        String date = sd.format(new Date(System.currentTimeMillis()));

        String body = FS + "B000" + FS + "T60";
        String message = STX + "B001" + SP + SP + SP + SP + SP + SP + SP + SP + date + "0000" +
                String.format("%04x", body.length()) + CRCUtil.getCRC16CCITT(body, 0x1021, 0x0000, false) + body + EXT;
        String confirm = STX + "B001" + SP + SP + SP + SP + SP + SP + SP + SP + date + "00000000A5A5" + EXT;
        System.out.println(message);
        sendMessage(message, confirm);


    }

    public void subtotals() {
        this.payment = null;

        SimpleDateFormat sd = new SimpleDateFormat("yyMMddHHmmss");
        String date = sd.format(new Date(System.currentTimeMillis()));

        String body = FS + "B000" + FS + "T65";
        String message = STX + "B001" + SP + SP + SP + SP + SP + SP + SP + SP + date + "0000" +
                String.format("%04x", body.length()) + CRCUtil.getCRC16CCITT(body, 0x1021, 0x0000, false) + body + EXT;
        String confirm = STX + "B001" + SP + SP + SP + SP + SP + SP + SP + SP + date + "00000000A5A5" + EXT;
        System.out.println(message);
        sendMessage(message, confirm);


    }

    public void handshake() {
        this.payment = null;

        SimpleDateFormat sd = new SimpleDateFormat("yyMMddHHmmss");
        String date = sd.format(new Date(System.currentTimeMillis()));

        String body = FS + "B000" + FS + "T95";
        String message = STX + "B001" + SP + SP + SP + SP + SP + SP + SP + SP + date + "0000" +
                String.format("%04x", body.length()) + CRCUtil.getCRC16CCITT(body, 0x1021, 0x0000, false) + body + EXT;
        String confirm = STX + "B001" + SP + SP + SP + SP + SP + SP + SP + SP + date + "00000000A5A5" + EXT;
        System.out.println(message);
        sendMessage(message, confirm);


    }

    private void sendMessage(final String msg, final String confirm) {
        // Created on the calling thread, which must have a Looper because the Handler constructor
        // throws otherwise; the worker thread below only posts to it.
        handler = new Handler();
        new Thread(new Runnable() {
            @Override
            public void run() {
                Socket socket = null;
                try {
                    // A new connection is made for each command; connect errors, timeouts and I/O
                    // errors all reach the catch and become failure with the exception's message,
                    // which may be null.
                    socket = new Socket(server_ip, server_port);
                    // A terminal that stops answering ends the wait after two minutes, as the Nexo
                    // terminal's read timeout does, and the timeout goes to failure().
                    socket.setSoTimeout(2 * 60 * 1000);
                    OutputStream os = socket.getOutputStream();
                    OutputStreamWriter out = new OutputStreamWriter(os);

                    log("POS: " + msg);
                    out.write(msg);
                    out.flush();


                    InputStream is=socket.getInputStream();
                    // Replies are decoded as ISO-8859-2 and read one character at a time, so
                    // frames can be checked as soon as an EXT arrives.
                    InputStreamReader in = new InputStreamReader(is, "ISO-8859-2");



                    StringBuffer echo = new StringBuffer();
                    boolean rightConfirm = false;
                    long start = System.currentTimeMillis();

                    String paymentMessage = "";
                    while (true) {
                        int i = in.read();
                        // If the terminal closes the stream first, the loop ends with an empty
                        // reply, which is still confirmed and passed to success.
                        if (i == -1) {
                            break;
                        }
                        echo.append((char) i);
                        if (echo.toString().endsWith(GPEPay.EXT)) {                                 //message ends by EXT (0x03)
                            // On each EXT the buffer is split into frames. A frame longer than
                            // four characters that does not end in A5A5 is taken as the reply. One
                            // that ends in A5A5 empties the buffer, and shorter pieces stay
                            // buffered. For example, an A5A5 frame followed later by a reply frame
                            // causes a reset and then the reply is taken.
                            String[] message = echo.toString().split(GPEPay.EXT);
                            for (int j = 0; j < message.length; j++) {
                                log("POST: " + message[j]);
                                if (message[j].length() > 4 && !message[j].substring(message[j].length() - 4).contains("A5A5")) {              //pokud v tom neni A5A5
                                    paymentMessage = message[j];
                                    rightConfirm = true;
                                    break;
                                } else if (message[j].length() > 4) {
                                    echo = new StringBuffer();
                                }
                            }
                        }
                        if (rightConfirm) {
                            break;
                        }
                    }


                    // The confirmation goes out on the same socket before it is closed and before
                    // success is posted.
                    log("POS: " + confirm);
                    out.write(confirm);
                    out.flush();
                    socket.close();
                    success(paymentMessage);

                } catch (Exception e) {
                    System.out.println(e);
                    // Closing here is best effort; an error is ignored so that failure is still
                    // reported.
                    if (socket != null) {
                        try {
                            socket.close();
                        } catch (Exception ignored) {
                        }
                    }
                    failure(e.getMessage());
                }
            }
        }).start();
    }




    /**
     * Clears only the buffered-stream fields; the sockets opened by sendMessage are local to each
     * command and are not touched.
     */
    public void stopClient() {
        mRun = false;

        if (mBufferOut != null) {
            mBufferOut.flush();
            mBufferOut.close();
        }

        mBufferIn = null;
        mBufferOut = null;
        mServerMessage = null;
    }


    protected void success(final String message) {
        handler.post(new Runnable() {
            @Override
            public void run() {


                // Service commands leave payment null, so their raw reply is passed on as a fatal
                // message and nothing is saved.
                if (payment == null) {
                    onEventListner.GPEMessage(message, true);
                    return;
                }
                payment.setResponse(message);
                try
                {

                    // Fields are split on FS. The first element is the reply header, which still
                    // begins with STX, so indexes 5 to 12 hold the terminal id and 13 to 24 the
                    // yyMMddHHmmss time, matching the request header layout.
                    String[] message_arr = message.split(Character.toString((char) 0x1c));
                    SimpleDateFormat sd = new SimpleDateFormat("yyMMddHHmmss");
                    try {
                        // A time that cannot be parsed saves the payment with only the raw
                        // response set and ends with a date failure.
                        payment.setDate(sd.parse(message_arr[0].substring(13, 25)).getTime());
                    } catch (ParseException e) {
                        payment.save();
                        onEventListner.PaymentFailure("Failure on date", payment);
                        return;

                    }
                    payment.setTerminal_id(message_arr[0].substring(5, 13));
                    // The currency is the ExchangeRates row whose currency_code is 203, looked up
                    // for every reply.
                    payment.setCurrency(new Select().from(ExchangeRates.class).where("currency_code = ?", 203).executeSingle());
                    for (String m_arr : message_arr) {
                        // Each field is dispatched on its first character. The header falls
                        // through to default because it starts with STX, and an empty field makes
                        // charAt throw into the generic catch.
                        switch (m_arr.charAt(0)) {

                            // B carries the amount in hundredths: B12550 stores 125.5, and
                            // recountTip runs after it so it sees the terminal's amount.
                            case 'B':

                                //B - Amount
                                payment.setReceivedAmount(Double.parseDouble(m_arr.substring(1)) / 100);
                                payment.recountTip();

                                continue;

                            case 'F':

                                // F - Authorization code
                                payment.setAuthorization_code(m_arr.substring(1));
                                continue;



                            case 'T':

                                //T - transaction result, unknown codes are reported as failures
                                String statusCode = m_arr.substring(1);
                                // Parsing continues only for 00, 01, 02, 04 and 06. Any other code
                                // is sent to Sentry, the payment is saved and PaymentFailure is
                                // called, and GPEResponse is not.
                                switch (statusCode) {
                                    case "00":
                                    case "01":
                                    case "02":
                                    case "04":
                                    case "06":
                                        break;

                                    default:
                                        Sentry.captureMessage("GPE failure" + message);
                                        payment.save();
                                        onEventListner.PaymentFailure("Invalid transaction, please contact support", payment);
                                        return;

                                }
                                continue;


                            case 't':

                                //t - Printout text
                                payment.setPrintText(m_arr.substring(1));
                                continue;

                            case 'P':

                                //P - Masked primary account
                                payment.setCard_number(m_arr.substring(1));
                                continue;

                            case 'a':

                                //a - Application identifier
                                payment.setAid_identifier(m_arr.substring(1));
                                continue;

                            case 'n':

                                //n - Transaction ID
                                payment.setTransaction_id(m_arr.substring(1));
                                continue;

                            case 'J':

                                //J - Card Type
                                payment.setCard_type(m_arr.substring(1));
                                continue;

                            case 'R':

                                //R - StatusCode
                                payment.setStatusCode(m_arr.substring(1));
                                continue;
                            default:
                                continue;
                        }
                    }
                    // Reached only when every field has been handled; the payment is saved before
                    // the listener sees it.
                    payment.save();
                    onEventListner.GPEResponse(payment);




                } catch (Exception e)
                {
                    // The currency is set again because the exception may occur before the lookup
                    // above, for example with a reply shorter than 25 characters, such as the
                    // empty reply left by end of stream.
                    payment.setCurrency(new Select().from(ExchangeRates.class).where("currency_code = ?", 203).executeSingle());
                    payment.save();
                    Sentry.captureMessage("GPE failure" + message);
                    onEventListner.PaymentFailure("Invalid transaction, please contact support", payment);
                }
            }
        });
    }

    /**
     * With a payment, marks it as a reversal and reports the error text without saving it here;
     * service commands receive the error with a null payment.
     */
    protected void failure(final String errormessage) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    if (payment == null) {
                        onEventListner.PaymentFailure(errormessage, payment);
                        return;
                    }
                    payment.setReversal(true);

                    onEventListner.PaymentFailure(errormessage, payment);
                } catch (Exception e) {
                    // Fallback when reporting throws: the payment is marked again, saved and
                    // reported with the generic text.
                    payment.setReversal(true);
                    payment.save();
                    Sentry.captureMessage("GPE failure" + e);
                    onEventListner.PaymentFailure("Invalid transaction, please contact support", payment);
                }
            }
        });
    }


    /**
     * Called from the worker thread, so it posts; each text is printed and sent to the listener as
     * a non-fatal message, in the order posted.
     */
    protected void log(final String text) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                System.out.println(text);
                onEventListner.GPEMessage(text, false);

            }
        });
    }

}
