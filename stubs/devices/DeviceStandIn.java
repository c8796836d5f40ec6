// Device stand-ins for the app's network devices, written from the app's own protocol code (PrintersHelper,
// payment/CSOBPay, GPEPay, ComgatePay, NexoPay): a receipt printer and four payment terminals. Not a device.
// Run: java stubs/devices/DeviceStandIn.java <printer|csob|gpe|comgate|nexo> <port> [file | amounts to decline...]
// (csob: an amount written s<amount> is approved with a signature to check)
package devices;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Writer;
import java.io.OutputStreamWriter;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DeviceStandIn {
    static final char STX = 2, EXT = 3, FS = 28, GS = 29;
    static final Set<Long> refused = new HashSet<>(), signed = new HashSet<>();

    public static void main(String[] args) throws Exception {
        if (args.length < 2) {
            System.err.println("usage: DeviceStandIn printer <port> <file> | csob|gpe|comgate|nexo <port> [amount to decline ...]");
            System.exit(2);
        }
        int port = Integer.parseInt(args[1]);
        for (int i = 2; i < args.length && !args[0].equals("printer"); i++) {
            if (args[i].startsWith("s")) signed.add(minor(args[i].substring(1))); else refused.add(minor(args[i]));
        }
        switch (args[0]) {
            case "printer": printer(port, args.length > 2 ? args[2] : "printed.txt"); break;
            case "csob": tcp(port, DeviceStandIn::csob); break;
            case "gpe": tcp(port, DeviceStandIn::gpe); break;
            case "comgate": comgate(port); break;
            case "nexo": nexo(port); break;
            default: System.err.println("unknown mode " + args[0]); System.exit(2);
        }
        System.out.println(args[0] + " stand-in listening on port " + port);
    }

    static long minor(String amount) {
        return Math.abs(Math.round(Double.parseDouble(amount.replace(',', '.')) * 100));
    }

    static boolean declined(long minorAmount) {
        return refused.contains(Math.abs(minorAmount));
    }

    static String now(String pattern) {
        return new SimpleDateFormat(pattern).format(new Date());
    }

    static String auth() {
        return String.format("%06d", (int) (Math.random() * 1000000));
    }

    // ---------------------------------------------------------------- receipt printer (ESC/POS over TCP)

    static void printer(int port, String file) throws IOException {
        // Nothing is printed: each decoded line, or a bracketed marker, is appended as text to the
        // given file, which every connection shares.
        Writer out = new OutputStreamWriter(new FileOutputStream(file, true), StandardCharsets.UTF_8);
        ServerSocket server = new ServerSocket(port);
        new Thread(() -> {
            while (true) {
                try {
                    Socket socket = server.accept();
                    new Thread(() -> receive(socket, out)).start();
                } catch (IOException e) {
                    return;
                }
            }
        }).start();
    }

    static void emit(Writer out, String line) {
        try {
            synchronized (out) {
                out.write(line + "\n");
                out.flush();
            }
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /** Decodes the ESC/POS stream into text lines; commands are dropped, cuts, drawer kicks, images, barcodes and QR codes become [..] lines. */
    static void receive(Socket socket, Writer out) {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        Charset[] charset = {Charset.forName("IBM437")};
        String qr = "";
        try (Socket s = socket) {
            DataInputStream in = new DataInputStream(s.getInputStream());
            OutputStream reply = s.getOutputStream();
            while (true) {
                int b = in.read();
                if (b < 0) break;
                if (b == 0x0A) {
                    flush(out, line, charset[0]);
                } else if (b == 0x1B) {
                    int c = in.read();
                    switch (c) {
                        case '@': charset[0] = Charset.forName("IBM437"); break;
                        // Only the code pages listed in codePage are known here; any other number
                        // falls back to IBM437.
                        case 't': charset[0] = codePage(in.read()); break;
                        case 'p': in.skipBytes(3); flush(out, line, charset[0]); emit(out, "[DRAWER]"); break;
                        case 'B': case '!': case '4': in.skipBytes(c == 'B' ? 2 : 1); break;
                        case 'i': case 'm': flush(out, line, charset[0]); emit(out, "[CUT]"); break;
                        case '2': case '<': break;
                        case 'd': case 'J': in.read(); flush(out, line, charset[0]); break;
                        case '*': {
                            int m = in.read(), n = in.read() + 256 * in.read();
                            in.skipBytes(n * (m >= 32 ? 3 : 1));
                            break;
                        }
                        // Any ESC command not listed above is treated as taking exactly one
                        // parameter byte. A real printer reads each command's own parameter count
                        // (ESC $, for example, takes two), so an unlisted longer command leaves
                        // its remaining bytes to be read as text or as further commands.
                        default: in.read();
                    }
                } else if (b == 0x1D) {
                    int c = in.read();
                    if (c == 'V') {
                        if (in.read() >= 65) in.read();
                        flush(out, line, charset[0]);
                        emit(out, "[CUT]");
                    } else if (c == 'v') {
                        in.read();
                        in.read();
                        int w = in.read() + 256 * in.read(), h = in.read() + 256 * in.read();
                        in.skipBytes(w * h);
                        flush(out, line, charset[0]);
                        emit(out, "[IMAGE " + w * 8 + "x" + h + "]");
                    } else if (c == 'k') {
                        int m = in.read();
                        ByteArrayOutputStream data = new ByteArrayOutputStream();
                        if (m <= 6) {
                            for (int d = in.read(); d > 0; d = in.read()) data.write(d);
                        } else {
                            byte[] d = new byte[in.read()];
                            in.readFully(d);
                            data.write(d);
                        }
                        flush(out, line, charset[0]);
                        emit(out, "[BARCODE:" + data.toString("US-ASCII").replaceFirst("^\\{[ABC]", "") + "]");
                    } else if (c == '(') {
                        int fn = in.read();
                        byte[] d = new byte[in.read() + 256 * in.read()];
                        in.readFully(d);
                        if (fn == 'k' && d.length >= 3 && d[1] == 80) qr = new String(d, 3, d.length - 3, StandardCharsets.UTF_8);
                        if (fn == 'k' && d.length >= 2 && d[1] == 81) {
                            flush(out, line, charset[0]);
                            emit(out, "[QR:" + qr + "]");
                        }
                    } else if (c == 'L' || c == 'W') {
                        in.skipBytes(2);
                    } else {
                        in.read();
                    }
                } else if (b == 0x10) {
                    int c = in.read();
                    if (c == 0x04) {
                        in.read();
                        // Every real-time status request gets this same single byte, whatever
                        // status type its parameter asked for, since that parameter is read and
                        // dropped. A real printer answers according to the requested type and its
                        // actual state, such as paper or cover condition.
                        reply.write(0x12);
                        reply.flush();
                    } else if (c == 0x14) {
                        in.skipBytes(3);
                        flush(out, line, charset[0]);
                        emit(out, "[DRAWER]");
                    }
                } else if (b == 0x1C) {
                    int c = in.read();
                    // FS commands other than FS . and FS & are treated as taking one parameter
                    // byte. On a real printer some take more (FS p, for example, takes two), and
                    // the extra bytes would then be read here as data.
                    if (c != '.' && c != '&') in.read();
                } else if (b >= 0x20 || b == 0x09) {
                    line.write(b);
                    if (b == 'Z' && line.toString("ISO-8859-1").endsWith("^XZ")) flush(out, line, charset[0]);
                }
            }
        } catch (IOException e) {
            System.out.println("printer connection ended: " + e.getMessage());
        }
        flush(out, line, charset[0]);
    }

    static void flush(Writer out, ByteArrayOutputStream line, Charset charset) {
        if (line.size() == 0) return;
        String text = new String(line.toByteArray(), charset);
        line.reset();
        emit(out, text.startsWith("^XA") ? "[ZPL LABEL " + text.length() + " bytes]" : text.replaceAll("\\s+$", ""));
    }

    static Charset codePage(int n) {
        // Page 1 is read as IBM437 here, whereas a real printer's table maps page 1 to a Katakana
        // set.
        String[] names = {"IBM437", "IBM437", "IBM850"};
        Map<Integer, String> more = Map.of(16, "windows-1252", 17, "IBM866", 18, "IBM852", 19, "IBM00858", 45, "windows-1250", 46, "windows-1251");
        return Charset.forName(n < names.length ? names[n] : more.getOrDefault(n, "IBM437"));
    }

    // ---------------------------------------------------------------- ČSOB and GPE terminals (framed text over TCP)

    interface Terminal {
        String answer(String request);
    }

    /** One request frame per connection, answered by one frame; the app's confirm frame is read until it closes. */
    static void tcp(int port, Terminal terminal) throws IOException {
        ServerSocket server = new ServerSocket(port);
        new Thread(() -> {
            while (true) {
                try (Socket socket = server.accept()) {
                    InputStream in = socket.getInputStream();
                    String request = frame(in);
                    System.out.println("REQ " + printable(request));
                    String answer = terminal.answer(request);
                    System.out.println("RES " + printable(answer));
                    socket.getOutputStream().write(answer.getBytes("ISO-8859-2"));
                    socket.getOutputStream().flush();
                    socket.setSoTimeout(5000);
                    try {
                        frame(in);
                    } catch (IOException ignored) {
                    }
                } catch (IOException e) {
                    System.out.println("terminal connection ended: " + e.getMessage());
                }
            }
        }).start();
    }

    static String frame(InputStream in) throws IOException {
        StringBuilder b = new StringBuilder();
        for (int c = in.read(); c != EXT; c = in.read()) {
            if (c < 0) throw new EOFException("closed");
            b.append((char) c);
        }
        return b.toString();
    }

    static String printable(String s) {
        return s.replace(STX, '<').replace(EXT, '>').replace(FS, '|').replace(GS, '^');
    }

    static String field(String frame, char tag) {
        for (String f : frame.split("[" + FS + GS + "]")) if (!f.isEmpty() && f.charAt(0) == tag) return f.substring(1);
        return null;
    }

    /** Header read by the app: type, terminal id at 5..12, date at 13..24, status flags (hex) at 25..28. */
    static String header(char type, String flags) {
        return STX + "B" + type + "01" + "STANDIN1" + now("yyMMddHHmmss") + flags + "0000A5A5";
    }

    static String slip(String title, long amount, String authCode) {
        return "CSOB STAND-IN" + GS + "tL" + title + GS + "tLCASTKA " + amount / 100 + "." + String.format("%02d", amount % 100) + " CZK"
                + GS + "tLAUTORIZACE " + authCode + GS + "tLSCHVALENO";
    }

    static String lastAuth = "000000";
    static long lastAmount = 0;

    /** ČSOB: T80 activation, T00 sale, T10 reversal, ticket parts (B3 frames), service T60/T65/T90/T95/T82/T81. */
    static String csob(String request) {
        if (request.startsWith(STX + "B0")) return header('2', "0000") + EXT;
        String ticket = field(request, 't');
        if (request.startsWith(STX + "B3") && ticket != null) {
            String title = ticket.startsWith("M") ? "KOPIE PRO OBCHODNIKA" : "PRODEJ";
            return header('4', "0000") + FS + "9" + GS + "t" + ticket.trim() + GS + "tL" + slip(title, lastAmount, lastAuth) + GS + "00" + EXT;
        }
        String t = field(request, 'T');
        if (t == null) t = "";
        switch (t) {
            case "00": {
                long amount = Long.parseLong(field(request, 'B'));
                if (declined(amount)) {
                    return header('2', "0000") + FS + "T00" + FS + "B" + amount + FS + "R051" + FS + "gZAMITNUTO - NEDOSTATEK PROSTREDKU" + EXT;
                }
                lastAmount = amount;
                lastAuth = auth();
                boolean sign = signed.contains(amount);
                return header('2', sign ? "0003" : "0002") + FS + "T00" + FS + "B" + amount + FS + (sign ? "R010" : "R000") + FS + "F" + lastAuth + FS + "n" + UUID.randomUUID()
                        + FS + "JVISA" + FS + "P************1234" + FS + "aA0000000031010" + FS + "9" + GS + "p" + lastAuth + FS + "gSCHVALENO" + EXT;
            }
            case "10":
                return header('2', "0002") + FS + "T10" + FS + "B0" + FS + "R000" + FS + "gSTORNO PROVEDENO" + EXT;
            case "80": case "82": case "60": case "65": case "90": case "95":
                return header('2', "0000") + FS + "T" + t + FS + "R000" + EXT;
            default:
                return header('2', "0000") + FS + "R000" + EXT;
        }
    }

    /** GPE: T00 sale, T17 last transaction, T60 closing, T65 subtotals, T95 handshake, all in one reply frame. */
    static String gpe(String request) {
        String t = field(request, 'T');
        String b = field(request, 'B');
        long amount = b == null || b.isEmpty() ? 0 : Long.parseLong(b);
        if ("00".equals(t)) {
            if (declined(amount)) {
                return header('0', "0000") + FS + "T00" + FS + "B" + amount + FS + "R051" + FS + "tTRANSAKCE ZAMITNUTA${PAGE}" + EXT;
            }
            lastAmount = amount;
            lastAuth = auth();
        }
        String text = "tGPE STAND-IN${PAGE}${SEPAR}${PAGE}TERMINAL #{Z}${PAGE}CASTKA " + lastAmount / 100 + "."
                + String.format("%02d", lastAmount % 100) + " CZK${PAGE}AUTORIZACE " + lastAuth + "${PAGE}SCHVALENO${PAGE}";
        return header('0', "0000") + FS + "T" + (t == null ? "00" : t) + FS + "B" + lastAmount + FS + "R000" + FS + "F" + lastAuth
                + FS + "P************1234" + FS + "JVISA" + FS + "aA0000000031010" + FS + "n" + UUID.randomUUID() + FS + text + EXT;
    }

    // ---------------------------------------------------------------- Comgate and nexo terminals (JSON over HTTP)

    interface Handler {
        String answer(String path, String body);
    }

    static void http(int port, Handler handler) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(port), 0);
        server.createContext("/", (HttpExchange exchange) -> {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            String path = exchange.getRequestURI().getPath();
            System.out.println("REQ " + path + " " + body.replaceAll("\"secureString\":\"[^\"]*\"", "\"secureString\":\"***\""));
            String answer = handler.answer(path, body);
            System.out.println("RES " + answer);
            byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("Content-Type", "application/json");
            exchange.sendResponseHeaders(200, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
    }

    static String json(String body, String key) {
        Matcher m = Pattern.compile("\"" + key + "\"\\s*:\\s*(\"([^\"]*)\"|[-0-9.eE]+|true|false)").matcher(body);
        return m.find() ? (m.group(2) != null ? m.group(2) : m.group(1)) : null;
    }

    static final Map<String, String[]> transactions = new HashMap<>();

    /** Comgate: payment/refund/reverse start a transaction, status reports it Finished, result approves or declines it, confirm confirms it. */
    static void comgate(int port) throws IOException {
        http(port, (path, body) -> {
            String id = json(body, "transactionId");
            switch (path) {
                case "/payment": case "/refund": case "/reverse": {
                    String amount = json(body, "amount");
                    long minor = amount == null ? lastAmount : Math.abs(Long.parseLong(amount));
                    String type = path.equals("/payment") ? "Sale" : path.equals("/refund") ? "Refund" : "Reversal";
                    transactions.put(id, new String[]{String.valueOf(minor), type});
                    return "{\"transactionId\":\"" + id + "\",\"isStarted\":true,\"status\":\"Receiving\"}";
                }
                case "/status":
                    return "{\"transactionId\":\"" + id + "\",\"status\":\"Finished\"}";
                case "/result": {
                    String[] tx = transactions.getOrDefault(id, new String[]{"0", "Sale"});
                    long minor = Long.parseLong(tx[0]);
                    if (!tx[1].equals("Reversal") && declined(minor)) {
                        return "{\"transactionId\":\"" + id + "\",\"responseCode\":\"Declined\",\"transactionType\":\"" + tx[1]
                                + "\",\"responseMessage\":\"Transakce zamítnuta\",\"amount\":" + minor + ",\"reversal\":false}";
                    }
                    lastAmount = minor;
                    return "{\"transactionId\":\"" + id + "\",\"responseCode\":\"Approved\",\"transactionType\":\"" + tx[1]
                            + "\",\"responseMessage\":\"Approved\",\"amount\":" + minor + ",\"authCode\":\"" + auth()
                            + "\",\"conto\":\"VISA\",\"pan\":\"************1234\",\"aid\":\"A0000000031010\",\"sequenceNumber\":\"000001\""
                            + ",\"terminalIdIssuer\":\"STANDIN1\",\"merchantIdIssuer\":\"MERCHANT1\",\"cardInputType\":\"Contactless\""
                            + ",\"dateTimeTerminal\":\"" + now("yyyy-MM-dd'T'HH:mm:ssXXX") + "\",\"reversal\":" + tx[1].equals("Reversal") + "}";
                }
                case "/confirm":
                    return "{\"transactionId\":\"" + id + "\",\"isConfirmed\":true}";
                case "/closing":
                    return "{\"transactionId\":\"" + id + "\",\"status\":\"Finished\"}";
                default:
                    return "{\"terminalId\":\"STANDIN1\",\"isOnline\":true,\"status\":\"Idle\"}";
            }
        });
    }

    /** nexo: a SaleToPOIRequest payment or refund answered by a PaymentResponse, Success or Failure. */
    static void nexo(int port) throws IOException {
        http(port, (path, body) -> {
            String amount = json(body, "RequestedAmount");
            String saleTx = json(body, "TransactionID");
            String stamp = now("yyyy-MM-dd'T'HH:mm:ssXXX");
            String header = "\"MessageHeader\":{\"MessageClass\":\"Service\",\"MessageCategory\":\"Payment\",\"MessageType\":\"Response\",\"POIID\":\"POITerm1\"}";
            if (amount == null || declined(minor(amount))) {
                return "{\"SaleToPOIResponse\":{" + header + ",\"PaymentResponse\":{\"Response\":{\"Result\":\"Failure\","
                        + "\"ErrorCondition\":\"Refusal\",\"AdditionalResponse\":\"Transakce zamítnuta\"}}}}";
            }
            return "{\"SaleToPOIResponse\":{" + header + ",\"PaymentResponse\":{\"Response\":{\"Result\":\"Success\"},"
                    + "\"SaleData\":{\"SaleTransactionID\":{\"TransactionID\":\"" + saleTx + "\",\"TimeStamp\":\"" + stamp + "\"}},"
                    + "\"POIData\":{\"POITransactionID\":{\"TransactionID\":\"" + UUID.randomUUID() + "\",\"TimeStamp\":\"" + stamp + "\"}},"
                    + "\"PaymentResult\":{\"PaymentType\":\"" + json(body, "PaymentType") + "\",\"AmountsResp\":{\"Currency\":\"" + json(body, "Currency") + "\",\"AuthorizedAmount\":" + amount + "},"
                    + "\"PaymentInstrumentData\":{\"PaymentInstrumentType\":\"Card\",\"CardData\":{\"MaskedPan\":\"************1234\"}},"
                    + "\"ProprietaryTags\":{\"Aid\":\"A0000000031010\",\"Brand\":\"VISA\",\"AuthorizationCode\":\"" + auth()
                    + "\",\"SequenceNumber\":\"000001\",\"TerminalId\":\"STANDIN1\",\"CardPresentationMethod\":\"Contactless\"}}}}}";
        });
    }
}
