/*
 * CustomerDisplay is an ActiveAndroid table row holding the settings for a customer-facing
 * display. These are an enable flag, background and font colors, two store-name lines, four
 * welcome lines, four thank-you lines and a diacritics flag. Each field starts with a default, so
 * a new instance already has text and colors to show. The setters for the fields that are always
 * shown on screen ignore an empty string and keep the current value. The optional extra lines
 * accept empty strings, so they can be cleared.
 */
package cz.welrario.pos.models;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

@Table(name = "CustomerDisplay")
public class CustomerDisplay extends Model {

    /**
     * The display starts disabled, so a new instance stays off until setEnable(true) is called and
     * saved.
     */
    @Column(name = "enable")
    protected boolean enable = false;

    /**
     * Colors are kept as strings in the "#rrggbb" form the defaults use, and nothing in this class
     * checks that format.
     */
    @Column(name = "color_background")
    protected String colorBackground = "#009688";

    @Column(name = "color_font")
    protected String colorFont = "#ffffff";

    @Column(name = "store_name")
    protected String storeName = "Demo Store";

    /**
     * Defaults to empty, and its setter stores any value, empty included.
     */
    @Column(name = "store_name_second_line")
    protected String storeNameSecondLine = "";

    @Column(name = "welcome_first_line")
    protected String welcomeFirstLine = "Nastavte";

    @Column(name = "welcome_second_line")
    protected String welcomeSecondLine = "v backoffice";

    @Column(name = "welcome_third_line")
    protected String welcomeThirdLine = "";

    @Column(name = "welcome_fourth_line")
    protected String welcomeFourthLine = "";

    @Column(name = "thanks_first_line")
    protected String thanksFirstLine = "Děkujeme za nákup";

    @Column(name = "thanks_second_line")
    protected String thanksSecondLine = "";

    @Column(name = "thanks_third_line")
    protected String thanksThirdLine = "";

    @Column(name = "thanks_fourth_line")
    protected String thanksFourthLine = "";

    /**
     * Defaults to false, and only the flag is stored here.
     */
    @Column(name = "diacritics")
    protected boolean diacritics = false;

    public boolean isEnable() {
        return enable;
    }

    public void setEnable(boolean enable) {
        this.enable = enable;
    }

    public String getColorBackground() {
        return colorBackground;
    }

    /**
     * An empty argument is ignored, so the field never becomes blank. For example,
     * setColorBackground("") on a new instance leaves "#009688". A null argument throws
     * NullPointerException from isEmpty().
     */
    public void setColorBackground(String colorBackground) {
        if (!colorBackground.isEmpty()) {
            this.colorBackground = colorBackground;
        }
    }

    public String getColorFont() {
        return colorFont;
    }

    /**
     * Same guard as setColorBackground: "" keeps the previous font color, and null throws.
     */
    public void setColorFont(String colorFont) {
        if (!colorFont.isEmpty()) {
            this.colorFont = colorFont;
        }
    }

    public String getStoreName() {
        return storeName;
    }

    /**
     * The store name cannot be blanked: "" keeps the previous value, starting with "Demo Store",
     * and null throws.
     */
    public void setStoreName(String storeName) {
        if (!storeName.isEmpty()) {
            this.storeName = storeName;
        }
    }

    public String getStoreNameSecondLine() {
        return storeNameSecondLine;
    }

    /**
     * There is no empty guard here, so passing "" clears the second line. A null is stored as is.
     */
    public void setStoreNameSecondLine(String storeNameSecondLine) {
        this.storeNameSecondLine = storeNameSecondLine;
    }

    public String getWelcomeFirstLine() {
        return welcomeFirstLine;
    }

    /**
     * The first and second welcome lines keep their last non-empty value when given "", so the
     * default text stays until real text arrives.
     */
    public void setWelcomeFirstLine(String welcomeFirstLine) {
        if (!welcomeFirstLine.isEmpty()) {
            this.welcomeFirstLine = welcomeFirstLine;
        }
    }

    public String getWelcomeSecondLine() {
        return welcomeSecondLine;
    }

    public void setWelcomeSecondLine(String welcomeSecondLine) {
        if (!welcomeSecondLine.isEmpty()) {
            this.welcomeSecondLine = welcomeSecondLine;
        }
    }

    public String getWelcomeThirdLine() {
        return welcomeThirdLine;
    }

    /**
     * The third and fourth welcome lines take any value, so an empty string hides them.
     */
    public void setWelcomeThirdLine(String welcomeThirdLine) {
        this.welcomeThirdLine = welcomeThirdLine;
    }

    public String getWelcomeFourthLine() {
        return welcomeFourthLine;
    }

    public void setWelcomeFourthLine(String welcomeFourthLine) {
        this.welcomeFourthLine = welcomeFourthLine;
    }

    public String getThanksFirstLine() {
        return thanksFirstLine;
    }

    /**
     * "" is ignored, so some thank-you text always remains. Null throws.
     */
    public void setThanksFirstLine(String thanksFirstLine) {
        if (!thanksFirstLine.isEmpty()) {
            this.thanksFirstLine = thanksFirstLine;
        }
    }

    public String getThanksSecondLine() {
        return thanksSecondLine;
    }

    /**
     * The second to fourth thank-you lines have no guard and can be set to "".
     */
    public void setThanksSecondLine(String thanksSecondLine) {
        this.thanksSecondLine = thanksSecondLine;
    }

    public String getThanksThirdLine() {
        return thanksThirdLine;
    }

    public void setThanksThirdLine(String thanksThirdLine) {
        this.thanksThirdLine = thanksThirdLine;
    }

    public String getThanksFourthLine() {
        return thanksFourthLine;
    }

    public void setThanksFourthLine(String thanksFourthLine) {
        this.thanksFourthLine = thanksFourthLine;
    }

    public boolean isDiacritics() {
        return diacritics;
    }

    public void setDiacritics(boolean diacritics) {
        this.diacritics = diacritics;
    }
}
