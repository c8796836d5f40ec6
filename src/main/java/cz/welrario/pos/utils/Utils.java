/*
 * Stateless helpers for the POS app: stream copying, placeholder replacement, text normalization
 * for search and barcodes, number and money formatting, JSON value defaults, splitting an order
 * item, device and serial queries, and internal EAN generation. Money is formatted with the German
 * locale, so the decimal separator is a comma. The only shared state is the cached thread pool
 * that getBitmapFromURL uses to download images off the calling thread, posting results back to
 * the main looper. No method depends on another having been called first.
 */
package cz.welrario.pos.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.util.ArrayUtils;
import com.google.gson.JsonElement;

import cz.welrario.pos.models.ItemsInOrder;

import io.sentry.Sentry;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.text.DecimalFormat;
import java.text.Normalizer;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Shared helper functions.
 * Whole class is static
 */
public class Utils {

    // Shared executor for network tasks.
    private static final ExecutorService networkExecutor = Executors.newCachedThreadPool();

    /**
     * Copies in 1024-byte chunks until read returns -1 and leaves both streams open for the
     * caller. Any exception is sent to Sentry and swallowed, so a copy that stops partway returns
     * normally.
     */
    public static void CopyStream(InputStream is, OutputStream os) {
        try {
            final int buffer_size = 1024;
            byte[] bytes = new byte[buffer_size];
            for (; ; ) {
                int count = is.read(bytes, 0, buffer_size);
                if (count == -1)
                    break;
                os.write(bytes, 0, count);
            }
        } catch (Exception ex) {
            Sentry.captureException(ex);
        }
    }

    /**
     * The page marker becomes a newline, the separator marker becomes a 13-dash line, and #{Z}
     * becomes uid.
     */
    public static String fixGPEString(String s, String uid) {
        return s.replace("${PAGE}", "\n")
                .replace("${SEPAR}", "-------------")
                .replace("#{Z}", uid);
    }

    //    prida 0 na zaciatok stringu pokym nebude 16 znakov
    public static String hexToBinary(String item) {
        // Example: "A" parses to 10, whose binary string "1010" is read as the decimal number 1010
        // and printed zero-padded to 16 digits, giving "0000000000001010". Text that is not hex,
        // or is beyond int range, throws NumberFormatException.
        int decimal = Integer.parseInt(item, 16);
        String binary = Integer.toBinaryString(decimal);
        return String.format("%016d", Long.parseLong(binary));
    }

    /**
     * A null element, or one whose getAsString throws UnsupportedOperationException, gives
     * defValue; any other exception propagates.
     */
    public static String getStringFromJson(JsonElement element, String defValue) {
        try {
            return element.getAsString();
        } catch (NullPointerException | UnsupportedOperationException e) {
            return defValue;
        }
    }

    public static boolean contains(final int[] array, final int v) {
        return ArrayUtils.contains(array, v);
    }

    public static String getDensityName(Context context) {
        double density = context.getResources().getDisplayMetrics().density;
        // Checked from the highest bucket down, so the first match wins: a density of 2.625 gives
        // "xhdpi", and anything under 1.0 gives "ldpi".
        if (density >= 4.0) {
            return "xxxhdpi";
        }
        if (density >= 3.0) {
            return "xxhdpi";
        }
        if (density >= 2.0) {
            return "xhdpi";
        }
        if (density >= 1.5) {
            return "hdpi";
        }
        if (density >= 1.0) {
            return "mdpi";
        }
        return "ldpi";
    }

    public static String implode(String seperator, String... data) {
        StringBuilder sb = new StringBuilder();
        // append
        for (int i = 0; i < data.length - 1; i++) {
            // Every item but the last is skipped if it is empty or only spaces; the last is
            // appended trimmed whatever it holds. So (", ", "A", " ", "B ") gives "A, B", while a
            // blank last item leaves a trailing separator, and no items at all throws
            // ArrayIndexOutOfBoundsException.
            if (!data[i].matches(" *")) {
                sb.append(data[i]);
                sb.append(seperator);
            }
        }
        sb.append(data[data.length - 1].trim());
        return sb.toString();
    }

    public static double round(double value, int places) {
        if (places < 0) throw new IllegalArgumentException();

        // Scales, rounds half up and scales back: 3.14159 at 2 places becomes 314.159, then 314,
        // then 3.14.
        long factor = (long) Math.pow(10, places);
        value = value * factor;
        long tmp = Math.round(value);
        return (double) tmp / factor;
    }

    public static boolean isInternetAvailable() {
        try {
            // The DNS lookup blocks the calling thread; any exception, such as an unresolvable
            // host, gives false.
            InetAddress ipAddr = InetAddress.getByName("google.com");
            return !ipAddr.equals("");
        } catch (Exception e) {
            return false;
        }
    }

    public static String fixBarcode(String input) {
        // The order matters: NFD splits an accented letter into its base letter plus a combining
        // mark, so dropping non-ASCII keeps the base, and "č 12" becomes "c12". A newline is
        // ASCII, so it needs its own final step.
        input = input.replace(" ", ""); // nemaju byt medzery
        String s = Normalizer.normalize(input, Normalizer.Form.NFD); // normalize the diacritics
        String escaped = s.replaceAll("[^\\p{ASCII}]", ""); // nemaju byt diakritika
        return escaped.replaceAll("\n", ""); // nemaju byt \n
    }

    /**
     * Empty text gives null. A decimal comma, as the locale's keyboard types it, is read as the
     * point; any other text that is not a number throws NumberFormatException.
     */
    public static Double parseOptionalNumber(CharSequence text) {
        if (text == null || text.length() == 0) return null;
        // Whitespace is trimmed only after the emptiness check, so "  " gets past it and then
        // throws NumberFormatException.
        return Double.parseDouble(text.toString().trim().replace(',', '.'));
    }

    public static String showNumber(String numberString) {
        // The input must use a point: "3.5" gives "3,50", while "3,5" throws
        // NumberFormatException.
        return String.format(Locale.GERMAN, "%.2f", Double.parseDouble(numberString));
    }

    public static boolean checkIpRegex(String ip) {
        Pattern pattern = Pattern.compile("^((25[0-5]|(2[0-4]|1\\d|[1-9]|)\\d)\\.?\\b){4}$");
        Matcher matcher = pattern.matcher(ip);
        return matcher.matches();
    }

    // Checks whether text contains query, ignoring diacritics and case
    public static boolean normalizeCompare(String text, String query) {
        text = Normalizer.normalize(text, Normalizer.Form.NFD); // strip diacritics
        text = text.replaceAll("[^\\p{ASCII}]", "");
        text = text.toLowerCase();

        query = Normalizer.normalize(query, Normalizer.Form.NFD); // strip diacritics
        query = query.replaceAll("[^\\p{ASCII}]", "");
        query = query.toLowerCase();

        // An empty query gives true for any text.
        return text.contains(query);
    }


    public static String normalizeMoney(double x) {
        // Same output as showMoney: 12.5 gives "12,50".
        return String.format(Locale.GERMAN, "%.2f", x);
    }

    public static String formatTax(Double tax) {
        // At most one decimal, taken from the default locale's symbols: 21.0 gives "21" and 12.5
        // gives "12.5", or "12,5" where the decimal separator is a comma.
        DecimalFormat df = new DecimalFormat("0.#");
        return df.format(tax);
    }
    public static String formatAmount(Double amount) {
        // Up to three decimals with trailing zeros dropped: 2.500 gives "2.5".
        DecimalFormat df = new DecimalFormat("0.###");
        return df.format(amount);
    }

    public static String showMoney(double x) {
        return String.format(Locale.GERMAN, "%.2f", x);
    }

    /**
     * Cteanie z ciarkou oddelene data
     * Predpokladam ze na zacatku kazdej substatiny bude malo pismeno
     * <p>
     * ap,v4567  => 4567
     */
    public static String getCsobData(String[] data, String c) {
        for (String string : data) {
            // The first element whose first character equals c wins; an empty element throws
            // StringIndexOutOfBoundsException, and no match gives null.
            if (String.valueOf(string.charAt(0)).equals(c)) {
                return string.substring(1);
            }
        }
        return null;
    }


    /**
     * Porovna 2 stringy s ignorovanim CaseSensitive
     * Taktiez dokaze porovnat aj stringy s diakritikou
     *
     * @param a prvy string
     * @param b druhy string
     * @return vrati true ked sa rovnaju
     */
    public static Boolean checkSimilarText(String a, String b) {

        String sa;
        String sb;

        sa = Normalizer.normalize(a, Normalizer.Form.NFD);
        sa = sa.replaceAll("[^\\p{ASCII}]", "");
        sa = sa.toLowerCase();

        sb = Normalizer.normalize(b, Normalizer.Form.NFD);
        sb = sb.replaceAll("[^\\p{ASCII}]", "");
        sb = sb.toLowerCase();

        // Unlike normalizeCompare, the whole normalized strings must be equal, not just contain
        // one another.
        return sa.equals(sb);
    }

    public static ItemsInOrder splitItem(ItemsInOrder item, float amount) {

        // When amount covers the whole item, nothing changes and null is returned. Otherwise the
        // original keeps the remainder, so an item of 5 split by 2 keeps 3 and the returned copy
        // gets 2.
        if (item.getAmount() <= amount) {
            return null;
        } else {
            item.setAmount(item.getAmount() - amount);
        }

        final ItemsInOrder itemToTransfer = new ItemsInOrder();
        itemToTransfer.setItem(item.getItem());
        itemToTransfer.setName(item.getProductName());
        // The copy takes the price before discount, together with the same discount fields, tax
        // and orders link.
        itemToTransfer.setPrice(item.getPrice_before_discount());
        itemToTransfer.setDiscount(item.getDiscount());
        itemToTransfer.setDiscount_in_amount(item.getDiscount_in_amount());
        itemToTransfer.setNameOfDiscount(item.getNameOfDiscount());
        itemToTransfer.setOrders(item.getOrders());
        itemToTransfer.setAmount(amount);
        itemToTransfer.setTax(item.getTax());

        // Both rows are saved here, so callers get a persisted copy.
        itemToTransfer.save();
        item.save();

        return itemToTransfer;
    }

    public static String stripAccents(String s) {
        s = Normalizer.normalize(s, Normalizer.Form.NFD);
        // Only combining marks are removed, so other non-ASCII letters such as "ß" are kept,
        // unlike in fixBarcode.
        s = s.replaceAll("[\\p{InCombiningDiacriticalMarks}]", "");
        return s;
    }

    public static String stripNewLine(String barcode) {
        return barcode.replaceAll("\n", "");
    }

    /**
     * Pripoji na koniec jedneho pola [] aj druhe [] ...
     */
    public static byte[] byteMerger(byte[][] array) {
        // The first pass sizes the result, and the second copies each array in order; a null inner
        // array throws NullPointerException.
        int lenght = 0;
        for (int i = 0; i < array.length; i++) {
            lenght += array[i].length;
        }

        byte[] res = new byte[lenght];
        int index = 0;
        for (int i = 0; i < array.length; i++) {
            byte[] tmp = array[i];
            for (int j = 0; j < array[i].length; j++) {
                res[index] = tmp[j];
                index++;
            }
        }

        for (int k = 0; k < index; k++) {
        }
        return res;
    }

    public static boolean isNumeric(String s) {
        try {
            // Only whole numbers within int range count: "-5" is numeric, while "2.5" and
            // "3000000000" are not.
            Integer.parseInt(s);
        } catch (NumberFormatException e) {
            return false;
        }
        return true;
    }

    public static String ifJsonNullString(JsonElement json, String defValue) {
        try {
            // A JSON null or a Java null gives defValue, and any other value comes back
            // lowercased.
            return (json.isJsonNull()) ? defValue : json.getAsString().toLowerCase();
        } catch (NullPointerException npe) {
            return defValue;
        }
    }

    //region getBitmapFromURL

    public interface BitmapCallback {
        void onBitmapLoaded(Bitmap bitmap);
        void onBitmapLoadFailed();
    }

    /**
     * Downloads a bitmap on the network executor.
     *
     * @param src      URL of the image
     * @param callback called on the main thread when the bitmap is loaded or loading failed
     */
    public static void getBitmapFromURL(String src, BitmapCallback callback) {
        // A null callback is allowed. A malformed URL is an IOException, so it also reaches
        // onBitmapLoadFailed, and the connection is disconnected in every case.
        networkExecutor.execute(() -> {
            HttpURLConnection connection = null;
            try {
                java.net.URL url = new java.net.URL(src);
                connection = (HttpURLConnection) url.openConnection();
                connection.setDoInput(true);
                connection.connect();
                Bitmap bitmap;
                try (InputStream in = connection.getInputStream()) {
                    // decodeStream returns null for data it cannot decode, and that null is handed
                    // to onBitmapLoaded.
                    bitmap = BitmapFactory.decodeStream(in);
                }
                if (callback != null) {
                    new Handler(Looper.getMainLooper()).post(() -> callback.onBitmapLoaded(bitmap));
                }
            } catch (IOException e) {
                Sentry.captureException(e);
                if (callback != null) {
                    new Handler(Looper.getMainLooper()).post(callback::onBitmapLoadFailed);
                }
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }
        });
    }
    //endregion

    //region Device information
    public static boolean isiMin() {
        // True when the manufacturer string equals either of the two names exactly, case included.
        return Build.MANUFACTURER.equals("iMin") || Build.MANUFACTURER.equals("neostra");
    }

    public static String getSerialNumber() {
        // Reads the serial number through the hidden android.os.SystemProperties API.
        try {
            Class<?> c = Class.forName("android.os.SystemProperties");
            Method get = c.getMethod("get", String.class);
            // From API 30 a vendor system property is read, from API 26 to 29 Build.getSerial is
            // used, and below that ro.serialno is read. A failed invoke prints and returns null,
            // while a missing class or method, or a RuntimeException such as the SecurityException
            // Build.getSerial throws without phone-state permission, returns "".
            if (Build.VERSION.SDK_INT >= 30) {
                String value = null;
                try {
                    value = (String) get.invoke(c, "ro.sunmi.serial"); //Android 11
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return value;
            } else if (Build.VERSION.SDK_INT >= 26) {
                return Build.getSerial();
            } else {
                String value = null;
                try {
                    value = (String) get.invoke(c, "ro.serialno");
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return value;
            }
        } catch (ClassNotFoundException | RuntimeException | NoSuchMethodException e) {
            return "";
        }
    }
    //endregion

    //return FirstChar + SecondChar from given text
    public static String getShortName(String text) {
        try {
            // One word gives its first two letters and several give the initials of the first two
            // words, so "Grand Cafe" becomes "GC" and "Bar" becomes "BA". A one-letter word or a
            // leading space throws inside the try, and the text is returned unchanged and not
            // uppercased.
            String[] parts = text.split(" ");
            if (parts.length == 1)
                text = parts[0].substring(0, 2);
            else
                text = parts[0].substring(0, 1) + parts[1].substring(0, 1);
            text = text.toUpperCase();
        } catch (StringIndexOutOfBoundsException e) {
            // do nothing
        }
        return text;
    }

    public static String Uuid() {
        return java.util.UUID.randomUUID().toString();
    }

    //Generate internal EAN - 200 + 9 digits of a randomized timestamp (zero padded) + 1 check digit
    public static String generateInternalEAN() {
        // The current time multiplied by a random 0 to 999 supplies the digits; a random factor of
        // 0 gives "0", so the base is "2000", which is padded to "200000000000".
        String timestamp = String.valueOf(System.currentTimeMillis() * (int)(Math.random() * 1000));
        String eanBase = "200" + timestamp.substring(0, Math.min(9, timestamp.length()));

        // Pad to 12 digits if needed
        StringBuilder ean = new StringBuilder(eanBase);
        while (ean.length() < 12) {
            ean.append("0");
        }
        ean = new StringBuilder(ean.substring(0, 12));

        // Calculate EAN-13 check digit
        int checkDigit = calculateEAN13CheckDigit(ean.toString());
        ean.append(checkDigit);

        return ean.toString();
    }

    // Calculate EAN-13 check digit
    private static int calculateEAN13CheckDigit(String eanWith12Digits) {
        int sum = 0;
        for (int i = 0; i < 12; i++) {
            int digit = Character.getNumericValue(eanWith12Digits.charAt(i));
            // Multiply odd positions (1,3,5...) by 3, even positions by 1
            sum += (i % 2 == 0) ? digit : digit * 3;
        }
        // Example: for "200123456789" the weighted sum is 97, so the check digit is (10 - 7) % 10
        // = 3. The outer modulo turns a sum that is a multiple of ten into 0 instead of 10.
        int checkDigit = (10 - (sum % 10)) % 10;
        return checkDigit;
    }

    // Returns the text, or the fallback when the text is null
    public static String isStringNullSet(String text, String fallback) {
        return text != null ? text : fallback;
    }
}
