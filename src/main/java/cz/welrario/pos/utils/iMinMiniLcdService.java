package cz.welrario.pos.utils;

import android.content.Context;
import android.util.Log;

import cz.welrario.pos.models.CustomerDisplay;

import java.text.Normalizer;

/**
 * The small LCD of iMin D1/D1-Pro/I22T01 devices: keeps the two lines shown on it. The iMin LCD
 * SDK is not part of this build, so the lines are only kept and logged; no panel is driven.
 */
public class iMinMiniLcdService {
    public static final int LCD_INIT = 1;
    public static final int LCD_WAKE = 2;
    public static final int LCD_SLEEP = 3;
    public static final int LCD_CLEAR = 4;

    private static iMinMiniLcdService instance;
    private CustomerDisplay customerDisplay;
    private String firstLine = "";
    private String secondLine = "";
    private boolean awake;

    public static synchronized iMinMiniLcdService getInstance(Context context, CustomerDisplay customerDisplay) {
        if (instance == null) {
            instance = new iMinMiniLcdService();
        }
        instance.customerDisplay = customerDisplay;
        return instance;
    }

    public void sendLCDCommand(int command) {
        if (command == LCD_CLEAR || command == LCD_INIT) {
            show("", "");
        }
        awake = command != LCD_SLEEP;
    }

    public void sendLCDDoubleString(String first, String second) {
        show(first, second);
    }

    /**
     * The store name goes on the first line and the welcome text on the second; the second line of
     * each is used when the first is empty.
     */
    public void sendLCDWelcome(String welcomeFirst, String welcomeSecond, String storeName, String storeNameSecond) {
        String top = storeName == null || storeName.isEmpty() ? storeNameSecond : storeName;
        String bottom = welcomeFirst == null || welcomeFirst.isEmpty() ? welcomeSecond : welcomeFirst;
        show(top, bottom);
    }

    private void show(String first, String second) {
        firstLine = clean(first);
        secondLine = clean(second);
        Log.i("iMinMiniLcd", (awake ? "" : "(asleep) ") + firstLine + " | " + secondLine);
    }

    private String clean(String text) {
        if (text == null) return "";
        if (customerDisplay != null && !customerDisplay.isDiacritics()) {
            text = Normalizer.normalize(text, Normalizer.Form.NFD).replaceAll("\\p{M}", "");
        }
        return text;
    }
}
