/*
 * Drives a card payment terminal over TCP, where every request opens its own socket on a
 * background thread and sends one STX…EXT frame. Each reply frame is handed to
 * onTCPMessageRecieved, which posts parsing to the handler thread, fills the shared payment and
 * reports through the CSOBPayInterface callbacks. A payment goes in order: initPayment sends T80
 * and starts a 5-second timeout; the T80 reply cancels it and sends T00 (sale) or T10 (reversal);
 * a reply with status flag 14 then fetches ticket C and then ticket M. The fields payment,
 * ticketing, the ticket buffer stringWriter and the request log paymentSLogWriter carry state
 * between these asynchronous steps.
 */
package cz.welrario.pos.payment;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.preference.PreferenceManager;

import com.activeandroid.query.Select;
import com.google.android.gms.common.util.ArrayUtils;

import cz.welrario.pos.Base;
import cz.welrario.pos.R;
import cz.welrario.pos.models.ExchangeRates;
import cz.welrario.pos.models.PaymentsInOrders;
import cz.welrario.pos.tcp.server.OnTCPMessageRecievedListener;
import cz.welrario.pos.utils.Utils;

import io.sentry.Sentry;
import io.sentry.android.core.SentryLogcatAdapter;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Besides the listener role, sendMessage calls onTCPMessageRecieved directly with each frame it
 * reads.
 */
public class CSOBPay implements OnTCPMessageRecievedListener {

	/**
	 * Separator control characters: FS splits a frame into fields, and GS splits sub-fields of
	 * field 9 and the lines of a ticket frame.
	 */
	public static final String FS = Character.toString('\034');
	public static final String US = Character.toString('\037');
	public static final String GS = Character.toString('\035');
	public static final String RS = Character.toString('\036');
	public static final String SP = Character.toString(' ');
	public static final String DOT = Character.toString('\020');
	/**
	 * STX opens and EXT closes each frame; the reader in sendMessage cuts frames on EXT.
	 */
	public static final String STX = Character.toString('\002');
	public static final String EXT = Character.toString('\003');

	public final static String FAILURE_MESSAGE_USER_CANCEL = "User Cancel";

	protected SharedPreferences preferences;

	protected String server_ip;
	protected int server_port;
	protected Socket socket;
	
	/**
	 * When false, finished M tickets are not sent to base.PrintText; C tickets are unaffected.
	 */
	protected boolean printer = true;
	/**
	 * Collects ticket lines from B4 frames until the final chunk arrives, and is then replaced
	 * with an empty buffer.
	 */
	protected StringWriter stringWriter = new StringWriter();
	protected PrintWriter writer = new PrintWriter(stringWriter, true);

	/**
	 * Holds every REQ/RES line of the current payment; initPayment replaces it, and its text is
	 * copied into payment.setResponse.
	 */
	protected StringWriter paymentSLogWriter = new StringWriter();
	protected PrintWriter paymentPLogWriter = new PrintWriter(paymentSLogWriter, true);

	protected CSOBPayInterface onEventListner;
	protected CSOBPayTestInterface onEventTestListner;

	protected PaymentsInOrders payment;

	/**
	 * Timeout for the T80 activation; the T80 reply and failure() cancel it.
	 */
	private Timer timer = new Timer();

	/**
	 * Read when the T80 reply arrives, to choose between reversal() and startPayment().
	 */
	protected boolean reversalPayment = false;
	/**
	 * Set by receiveTicket to "C" or "M"; decides where a finished ticket goes and whether M is
	 * fetched next.
	 */
	protected String ticketing = "";
	public final static String ZAMITNUTO = "zamitnuto";
	private boolean mRun = false;
	private BufferedReader mBufferIn;
	private PrintWriter mBufferOut;
	private String mServerMessage;
	private DataInputStream input = null;
	private DataOutputStream out = null;
	protected  boolean end =false;
	Context context;

	Base base;

	private ServerSocket serverSocket;

	protected Handler handler;

	/**
	 * The Handler is bound to the Looper of the constructing thread, so parsing and callbacks run
	 * there until sendMessage replaces it.
	 */
	public CSOBPay(Context context, Base base) {
		preferences = PreferenceManager.getDefaultSharedPreferences(context);
		this.context = context;
		this.base = base;
		this.server_ip = preferences.getString("pref_payment_terminal_ip","192.168.0.192");
		this.server_port = preferences.getInt("pref_payment_terminal_port",23727);
		handler = new Handler();
	}
	/**
	 * Unlike the constructor, missing preferences give an empty host and port 0 here, so later
	 * connections fail and reach failure().
	 */
	public void reConnect() {
		server_ip = preferences.getString("pref_payment_terminal_ip","");
		this.server_port = preferences.getInt("pref_payment_terminal_port",0);
	}
	public interface CSOBPayInterface {
		void GPEResponse(PaymentsInOrders extra);
		void PaymentFailure(String StatusMesage,PaymentsInOrders extra);
		void GPEMessage(String message, boolean connected);
		void AdditionalMessage(String message);
	}

	public interface CSOBPayTestInterface {
		void TerminalHandshake(Boolean test);
	}

	public void setOnEventListner(CSOBPayInterface listener) {
		onEventListner = listener;
	}

	public void setOnEventTestListner(CSOBPayTestInterface listener) {
		onEventTestListner = listener;
	}

	public void reinit()
	{
		stopClient();
	}

	/**
	 * Called from the socket thread; posting to handler moves parsing and listener calls onto the
	 * handler's thread, one frame at a time.
	 */
	public void onTCPMessageRecieved(final String message, final Boolean fromEcr) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				// The header occupies answer[0]. After STX and the four-character frame type,
				// characters 5..13 carry the terminal id, 13..25 the date in yyMMddHHmmss, and
				// 25..29 four hex digits of status flags.
				String[] answer = message.split(FS);
				SimpleDateFormat sdf = new SimpleDateFormat("yyMMddHHmmss");
				if(fromEcr) {
					// Requiring 29 characters keeps the header substrings below in range; the
					// empty frames sendMessage passes for A5A5 replies stop here.
					if(!message.isEmpty() && answer[0].length() >= 29) {
						String Status = Utils.hexToBinary(answer[0].substring(25, 29));
						// With payment null (before any payment or after lastResponse) field
						// parsing is skipped, but the B4 and B2 handling below still runs.
						if (payment != null) {
							try {
								payment.setDate(sdf.parse(answer[0].substring(13, 25)).getTime());
							} catch (ParseException e) {
								payment.setResponse(paymentSLogWriter.toString());
								payment.save();
								onEventListner.PaymentFailure("Failure on date", payment);
							} catch (StringIndexOutOfBoundsException e) {
								payment.setResponse(paymentSLogWriter.toString());
								payment.save();
								onEventListner.PaymentFailure("Failure on date", payment);
							}
							int length = answer.length;
							// Every field is scanned, but only T (transaction code) and g (extra
							// message) fields act at this level.
							for (int i = 0; i < length; i++) {
								String field = answer[i];
								if (field.isEmpty()) {
									continue;
								}
								switch (field.charAt(0)) {
									case 'T':
										String[] success = new String[]{"000", "001", "002", "003", "004", "005", "006", "007", "008", "009", "010"};
										String[] neodmitnuto = new String[]{"050", "051", "052", "053", "055", "056", "060", "061", "062", "063", "070", "100", "101", "102", "103", "104"};
										switch (field.substring(1)) {
											case "00":
												// Status code "-01" is treated as a failure even in
												// a T00 reply, and the payment is flagged for
												// reversal.
												if (Utils.getCsobData(answer, "R").equals("-01")) {
													payment.setResponse(paymentSLogWriter.toString());
													payment.setReversal(true);
													payment.save();
													onEventListner.PaymentFailure(Utils.getCsobData(answer, "g"), payment);
												} else {
													if (isFlagSet(Status, 15)) {
														payment.needSign(true);
													}
													// Status codes 000 to 010 count as approved; only
													// then are card, authorization and print fields
													// copied into the payment.
													if (ArrayUtils.contains(success, Utils.getCsobData(answer, "R"))) {
														payment.setTerminal_id(answer[0].substring(5, 13));
														payment.setCurrency(new Select()
																.from(ExchangeRates.class)
																.where("currency_code = ?", 203)
																.executeSingle()
														);
														int fieldCount = answer.length;

														for (int j = 0; j < fieldCount; j++) {
															String item = answer[j];
															if (item.isEmpty()) {
																continue;
															}
															switch (item.charAt(0)) {
																case 'B':
																	// B carries hundredths: with receivedAmount 150.00
																	// and field B12000, 150 > 120, so both amounts
																	// become 120.00; a smaller received amount is left
																	// alone.
																	if (payment.getReceivedAmount() > Double.parseDouble(item.substring(1)) / 100) {
																		payment.setAmount(Double.parseDouble(item.substring(1)) / 100);
																		payment.setReceivedAmount(Double.parseDouble(item.substring(1)) / 100);
																	}
																	payment.recountTip();
																	break;
																case 'F':
																	payment.setAuthorization_code(item.substring(1));
																	break;
																case 'n':
																	payment.setTransaction_id(item.substring(1));
																	break;
																case 'J':
																	payment.setCard_type(item.substring(1));
																	break;
																case 'P':
																	payment.setCard_number(item.substring(1));
																	break;
																case 'R':
																	payment.setStatusCode(item.substring(1));
																	break;
																case 'a':
																	payment.setAid_identifier(item.substring(1));
																	break;
																case '9':
																	// Field 9 is split by GS, and only the sub-field
																	// starting with 'p' is kept as auth data, which
																	// reversal() sends back.
																	String[] parts = item.substring(1).split(GS);
																	int partCount = parts.length;

																	for (int k = 0; k < partCount; ++k) {
																		String arr = parts[k];
																		if (arr.length() > 0) {
																			switch (arr.charAt(0)) {
																				case 'p':
																					payment.setAuthData(arr.substring(1));
																			}
																		}
																	}

																	break;
																case 't':
																	payment.setPrintText(item.substring(1));
															}
														}

														// Status flag 14 triggers a ticket fetch, starting
														// with ticket C. The ticket flow then sends
														// GPEResponse once C is complete. Without the flag,
														// GPEResponse is sent here.
														if (isFlagSet(Status, 14)) {
															receiveTicket("C");
														} else {
															payment.setResponse(paymentSLogWriter.toString());
															payment.save();
															onEventListner.GPEResponse(payment);
														}
													} else if (ArrayUtils.contains(neodmitnuto, Utils.getCsobData(answer, "R"))) {
														payment.setResponse(paymentSLogWriter.toString());
														payment.setReversal(true);
														payment.save();
														if (isFlagSet(Status, 14)) {
															receiveTicket("C");
														}

														onEventListner.PaymentFailure(Utils.getCsobData(answer, "g"), payment);
													} else {
														payment.setResponse(paymentSLogWriter.toString());
														payment.setReversal(true);
														payment.save();
														if (isFlagSet(Status, 14)) {
															receiveTicket("C");
														}

														onEventListner.PaymentFailure(Utils.getCsobData(answer, "g"), payment);
													}
												}
											case "01":
											case "02":
											case "04":
											case "06":
												break;
											// Reply to the T10 reversal: any B field zeroes both
											// amounts before the tip is recounted.
											case "10":
												int count = answer.length;

												for (int j = 0; j < count; ++j) {
													String item = answer[j];
													if (!item.isEmpty() && item.charAt(0) == 'B') {
														payment.setAmount(0.0D);
														payment.setReceivedAmount(0.0D);
														payment.recountTip();
													}
												}

												if (isFlagSet(Status, 14)) {
													receiveTicket("C");
												}
												break;
											// The terminal answered the T80 activation, so the
											// timeout is cancelled before the real transaction is
											// sent on a new connection.
											case "80":
												timer.cancel();
												if (reversalPayment) {
													reversal();
												} else {
													startPayment();
												}
												break;
											// Any other transaction code is logged to Sentry and
											// ends the payment with a generic failure.
											default:
												Sentry.captureMessage("GPE failure" + message);
												payment.setResponse(paymentSLogWriter.toString());
												payment.save();
												onEventListner.PaymentFailure("Invalid transaction, please contact support", payment);
												break;
										}
										break;
									// g fields are passed on through Utils.getCsobData, which
									// looks the value up across all fields.
									case 'g':
										onEventListner.AdditionalMessage(Utils.getCsobData(answer, "g"));
										break;
								}
							}
						}
						String commando;
						// B4 frames carry ticket text: after splitting by GS, the header piece is
						// dropped and each remaining line loses its first two characters.
						if (String.valueOf(message.charAt(1)).equals("B") && String.valueOf(message.charAt(2)).equals("4")) {
							answer = message.split(GS);
							List<String> list = new ArrayList(Arrays.asList(answer));
							list.remove(0);
							Iterator<String> iterator = list.iterator();

							while (iterator.hasNext()) {
								commando = iterator.next();
								if (commando.length() > 2) {
									writer.println(commando.substring(2));
								}
							}

							// A frame ending in "1" means more ticket follows; receiveTicket("")
							// requests the next chunk and leaves ticketing unchanged.
							if (message.endsWith("1")) {
								receiveTicket("");
							} else {
								try {
									if (payment != null && ticketing.equals("C")) {
										payment.setPrintText(stringWriter.toString());
										onEventListner.GPEResponse(payment);
									} else if (stringWriter.toString().length() > 0 && printer && ticketing.equals("M")) {
										base.PrintText(stringWriter.toString());
									}
								} catch (NullPointerException e) {
								}

								stringWriter = new StringWriter();
								writer = new PrintWriter(stringWriter, true);

								// The customer ticket C is always followed by a request for the
								// merchant ticket M.
								if (ticketing.equals("C")) {
									receiveTicket("M");
								}
							}
						}

						// B2 frames answer service commands: T60 (closeDay) also reports
						// GPEResponse(null), and T60, T65, T90 and T95 fetch ticket M when flag 14
						// is set.
						if (String.valueOf(message.charAt(1)).equals("B") && String.valueOf(message.charAt(2)).equals("2")) {
							int length = answer.length;

							for (int i = 0; i < length; ++i) {
								String field = answer[i];
								if (!field.isEmpty() && field.charAt(0) == 'T') {
									switch (field.substring(1)) {
										case "60":
											if (isFlagSet(Status, 14)) {
												receiveTicket("M");
											}
											onEventListner.GPEResponse(null);
											break;
										case "65":
										case "90":
										case "95":
											if (isFlagSet(Status, 14)) {
												receiveTicket("M");
											}
											break;
										default:
											break;
									}
								}
							}

							// Any B2 frame counts as a successful handshake for the test listener,
							// whatever its T code.
							if (onEventTestListner != null) {
								onEventTestListner.TerminalHandshake(true);
							}
						}
					}
				}
			}
		});
	}

	public void setPrint(boolean print)
	{
		printer = print;
	}

	/**
	 * The flag must be set before initPayment, because the T80 reply reads it to pick the
	 * follow-up command.
	 */
	public void reversalPayment(PaymentsInOrders payment_order) {
		reversalPayment = true;
		this.initPayment(payment_order);
	}

	public void standartPayment(PaymentsInOrders payment_order) {
		reversalPayment = false;
		this.initPayment(payment_order);
	}

	/**
	 * Sends only the T80 activation; the transaction itself is sent from the T80 reply handler. If
	 * that reply is missing after 5 seconds, passivate() sends T81 and a timeout failure is
	 * reported.
	 */
	public void initPayment(final PaymentsInOrders payment_order) {
		paymentSLogWriter = new StringWriter();
		paymentPLogWriter = new PrintWriter(paymentSLogWriter, true);
		payment = payment_order;
		// The header length is four hex digits of the command length: FS + "T80" is 4 characters,
		// giving "0004".
		String commands = FS + "T80";
		SimpleDateFormat sdf = new SimpleDateFormat("yyMMddHHmmss");
		String date = sdf.format(new Date(System.currentTimeMillis()));
		String request = STX +"B101"+
				SP+SP+SP+SP+SP+SP+SP+SP+
				date+
				"8202"+String.format("%04x", commands.length())+"A5A5"+commands+EXT;
		// The confirm frame is written back by sendMessage once a B2 or B4 reply arrives, before
		// the socket is closed.
		String confirm = STX +"B001"+
				SP+SP+SP+SP+SP+SP+SP+SP+
				date+
				"00000000A5A5"+EXT;
		sendMessage(request,confirm);

		// A new Timer is needed because a cancelled Timer throws IllegalStateException on
		// schedule.
		timer = null;
		timer = new Timer();
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				handler.post(new Runnable() {
					@Override
					public void run() {
						passivate();
						onEventListner.PaymentFailure(context.getResources().getString(R.string.CSOB_NOT_RESPONSE), payment_order);
					}
				});
				timer.cancel();
			}
		}, 5*1000);
	}

	/**
	 * Sends T81; initPayment's timeout uses it after the terminal did not answer T80.
	 */
	public void passivate()
	{
		String commands = FS + "T81";
		SimpleDateFormat sdf = new SimpleDateFormat("yyMMddHHmmss");
		String date = sdf.format(new Date(System.currentTimeMillis()));
		String request = STX +"B101"+
				SP+SP+SP+SP+SP+SP+SP+SP+
				date+
				"8202"+String.format("%04x", commands.length())+"A5A5"+commands+EXT;
		String confirm = STX +"B001"+
				SP+SP+SP+SP+SP+SP+SP+SP+
				date+
				"00000000A5A5"+EXT;
		sendMessage(request,confirm);
	}

	/**
	 * "M" and "C" request that ticket and record it in ticketing; any other value requests "t"
	 * followed by a space and keeps the current ticketing.
	 */
	public void receiveTicket(String type)
	{
		String commands = FS + "9"+ GS + "t" + SP;
		switch(type) {
			case "M":
				ticketing = "M";
				commands = FS + "9"+ GS + "tM";
				break;
			case "C":
				ticketing = "C";
				commands = FS + "9"+ GS + "tC";
				break;

		}
		SimpleDateFormat sdf = new SimpleDateFormat("yyMMddHHmmss");
		String date = sdf.format(new Date(System.currentTimeMillis()));
		String request = STX +"B301"+
				SP+SP+SP+SP+SP+SP+SP+SP+
				date+
				"8202"+String.format("%04x", commands.length())+"A5A5"+commands+EXT;
		String confirm = STX +"B001"+
				SP+SP+SP+SP+SP+SP+SP+SP+
				date+
				"00000000A5A5"+EXT;
		sendMessage(request,confirm);
	}

	public void startPayment() {
		SimpleDateFormat sdf = new SimpleDateFormat("yyMMddHHmmss");
		String date = sdf.format(new Date(System.currentTimeMillis()));
		// Amount goes in hundredths: receivedAmount 123.45 becomes B12345, and the 21-character
		// command gives length "0015".
		String commands = FS + "T00" + FS + "B"+ (int) Utils.round(payment.getReceivedAmount()*100, 0) + FS + "9" + GS + "P1" + FS + "E203";
		String request = STX +"B101"+
				SP+SP+SP+SP+SP+SP+SP+SP+
				date+
				"8202"+String.format("%04x", commands.length())+"A5A5"+commands+EXT;
		String confirm = STX +"B001"+
				SP+SP+SP+SP+SP+SP+SP+SP+
				date+
				"00000000A5A5"+EXT;
		sendMessage(request,confirm);
	}

	public void reversal() {
		SimpleDateFormat sdf = new SimpleDateFormat("yyMMddHHmmss");
		String date = sdf.format(new Date(System.currentTimeMillis()));
		// Reverses by authorization code; when auth data was stored from field 9 of the approval,
		// it is added as sub-field p.
		String commands = FS + "T10" + FS + "F" + payment.getAuthorization_code() + FS + "9" + GS + "P1" + FS + "E203";
		if (!payment.getAuthData().isEmpty()) {
			commands = FS + "T10" + FS + "F" + payment.getAuthorization_code() + FS + "9" + GS + "P1" + GS + "p" + payment.getAuthData() + FS + "E203";
		}
		String request = STX +"B101"+
				SP+SP+SP+SP+SP+SP+SP+SP+
				date+
				"8202"+String.format("%04x", commands.length())+"A5A5"+commands+EXT;
		String confirm = STX +"B001"+
				SP+SP+SP+SP+SP+SP+SP+SP+
				date+
				"00000000A5A5"+EXT;
		sendMessage(request,confirm);
	}

	/**
	 * Clearing payment first means the T82 reply skips field parsing, and only ticket and B2
	 * handling run.
	 */
	public void lastResponse() {
		payment = null;
		SimpleDateFormat sdf = new SimpleDateFormat("yyMMddHHmmss");
		String date = sdf.format(new Date(System.currentTimeMillis()));
		String commands = FS + "T82";
		String request = STX +"B101"+
				SP+SP+SP+SP+SP+SP+SP+SP+
				date+
				"8202"+String.format("%04x", commands.length())+"A5A5"+commands+EXT;
		String confirm = STX +"B001"+
				SP+SP+SP+SP+SP+SP+SP+SP+
				date+
				"00000000A5A5"+EXT;
		sendMessage(request,confirm);
	}

	/**
	 * T60, like T65, T90 and T95 below, is answered with a B2 frame handled at the end of
	 * onTCPMessageRecieved.
	 */
	public void closeDay() {
		SimpleDateFormat sdf = new SimpleDateFormat("yyMMddHHmmss");
		String date = sdf.format(new Date(System.currentTimeMillis()));
		String commands = FS + "T60";
		String request = STX +"B101"+
				SP+SP+SP+SP+SP+SP+SP+SP+
				date+
				"8202"+String.format("%04x", commands.length())+"A5A5"+commands+EXT;
		String confirm = STX +"B001"+
				SP+SP+SP+SP+SP+SP+SP+SP+
				date+
				"00000000A5A5"+EXT;
		sendMessage(request,confirm);
	}

	public void handshake() {
		SimpleDateFormat sdf = new SimpleDateFormat("yyMMddHHmmss");
		String date = sdf.format(new Date(System.currentTimeMillis()));
		String commands = FS + "T95";
		String request = STX +"B101"+
				SP+SP+SP+SP+SP+SP+SP+SP+
				date+
				"8202"+String.format("%04x", commands.length())+"A5A5"+commands+EXT;
		String confirm = STX +"B001"+
				SP+SP+SP+SP+SP+SP+SP+SP+
				date+
				"00000000A5A5"+EXT;
		sendMessage(request,confirm);
	}

	public void update() {
		SimpleDateFormat sdf = new SimpleDateFormat("yyMMddHHmmss");
		String date = sdf.format(new Date(System.currentTimeMillis()));
		String commands = FS + "T90";
		String request = STX +"B101"+
				SP+SP+SP+SP+SP+SP+SP+SP+
				date+
				"8202"+String.format("%04x", commands.length())+"A5A5"+commands+EXT;
		String confirm = STX +"B001"+
				SP+SP+SP+SP+SP+SP+SP+SP+
				date+
				"00000000A5A5"+EXT;
		sendMessage(request,confirm);
	}

	public void subtotals() {
		SimpleDateFormat sdf = new SimpleDateFormat("yyMMddHHmmss");
		String date = sdf.format(new Date(System.currentTimeMillis()));
		String commands = FS + "T65";
		String request = STX +"B101"+
				SP+SP+SP+SP+SP+SP+SP+SP+
				date+
				"8202"+String.format("%04x", commands.length())+"A5A5"+commands+EXT;
		String confirm = STX +"B001"+
				SP+SP+SP+SP+SP+SP+SP+SP+
				date+
				"00000000A5A5"+EXT;
		sendMessage(request,confirm);
	}

	/**
	 * Opens one socket per request, writes msg, then reads frames until a B2 or B4 arrives, which
	 * is confirmed before the socket closes. Any exception, including the terminal closing the
	 * connection, ends in failure().
	 */
	private void sendMessage(final String msg,final String confirm) {
		// The no-argument Handler binds to the caller's Looper, so replies are posted to the
		// thread that issued this request; it throws if that thread has no Looper.
		handler = new Handler();
		new Thread(new Runnable() {
			public void run() {
					Socket sock = null;
					try {
						sock = new Socket(server_ip, server_port);
						SentryLogcatAdapter.e("CSOB SOCKET", "START");
						OutputStream os = sock.getOutputStream();
						OutputStreamWriter out = new OutputStreamWriter(os);

						SentryLogcatAdapter.e("CSOB REQUEST", msg);
						log("REQ " + msg);
						paymentPLogWriter.println("REQ "+ msg);
						out.write(msg);
						out.flush();
						// RECEIVE A RESPONSE
						InputStream is = sock.getInputStream();
						// Replies are decoded as ISO-8859-2, while the request writer above uses
						// the platform default charset.
						InputStreamReader in = new InputStreamReader(is, "ISO-8859-2");
						StringBuffer buf = new StringBuffer();
						StringBuffer message = new StringBuffer();
						long startTime = System.currentTimeMillis();
						while (true) {
							int c = in.read();
							if (c == -1) {
								sock.close();
								throw new EOFException("Connection closed by terminal");
							}
							buf.append((char) c);
							// A frame is complete when the buffer ends with EXT; splitting by EXT
							// removes it, so tmp[i] starts with STX and charAt(2) is the frame
							// type digit.
							if (buf.toString().endsWith(EXT)) {
								String[] tmp = buf.toString().split(EXT);
								for (int i = 0; i<tmp.length ; i++ ) {
									if(tmp[i].length() > 4) {
										String check = tmp[i].substring(tmp[i].length() - 4);
										System.out.println(check);
										// Frames whose last four characters contain A5A5, like the
										// confirm frames built here, are not logged, and message
										// keeps its previous content.
										if (check.contains("A5A5")) {
											buf = new StringBuffer();
										} else {
											message = new StringBuffer(tmp[i]);
											SentryLogcatAdapter.e("CSOB RESPONSE", message.toString());
											log("RES " + message.toString());
											paymentPLogWriter.println("RES "+ message.toString());
										}

										// B2 and B4 frames end the exchange: confirm and close
										if (tmp[i].charAt(2) == '2' || tmp[i].charAt(2) == '4') {
											SentryLogcatAdapter.e("CSOB STATUS", "FIND B2 OR B4");
											SentryLogcatAdapter.e("CSOB REQUEST CONFIRM", confirm);
											log("REQ " + confirm);
											paymentPLogWriter.println("REQ "+ confirm);
											out.write(confirm);
											out.flush();
											SentryLogcatAdapter.e("CSOB SOCKET", "CLOSE");
											sock.close();
											onTCPMessageRecieved(message.toString(), true);
											return;
										} else {
											// Other frame types are dispatched and reading
											// continues on the same socket.
											onTCPMessageRecieved(message.toString(), true);
											message = new StringBuffer();
										}
									}
								}
								buf = new StringBuffer();
							}
						}

					} catch(Exception e) {
						System.out.println(e);
						if (sock != null) {
							try {
								sock.close();
							} catch (Exception closeError) {
							}
						}
						failure(e.getMessage());
					}
			}
		}).start();

	}

	/**
	 * Resets mRun and closes and clears the buffered writer and reader fields; reinit() calls only
	 * this.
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

	/**
	 * Posted to the handler so the timeout is cancelled and listeners run on its thread. If the
	 * callback throws, the payment is saved with the reversal flag and reported again with a
	 * generic message.
	 */
	protected void failure(final String reason)
	{
		handler.post(new Runnable() {
			@Override
			public void run() {
				timer.cancel();
				if(onEventListner != null) {
					try {
						if (payment == null) {
							onEventListner.PaymentFailure(reason, null);
						} else {
							payment.setResponse(paymentSLogWriter.toString());
							payment.setReversal(true);
							onEventListner.PaymentFailure(reason, payment);
						}
					} catch (Exception ex) {
							payment.setResponse(paymentSLogWriter.toString());
							payment.setReversal(true);
							payment.save();
							Sentry.captureMessage("GPE failure"+ex);
							onEventListner.PaymentFailure("Invalid transaction, please contact support", payment);
					}
				}
				}
		});
	}

	/**
	 * Reads one character of the binary status string; an index past its end returns false instead
	 * of throwing, e.g. index 14 on a 10-character string.
	 */
	private static boolean isFlagSet(String status, int index) {
		return status != null && status.length() > index && status.charAt(index) == '1';
	}

	/**
	 * Posting refreshes the payment's stored response with the whole log so far, then forwards the
	 * line to GPEMessage with connected=false.
	 */
	protected void log(final String text)
	{
		handler.post(new Runnable() {
			@Override
			public void run() {
				if(onEventListner != null) {
					if(payment != null) {
						payment.setResponse(paymentSLogWriter.toString());
					}
					System.out.println(text);
					onEventListner.GPEMessage(text,false);
				}
			}
		});
	}
}
