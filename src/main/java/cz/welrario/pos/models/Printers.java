/*
 * Holds one printer's configuration as an ActiveAndroid row: identity and connection fields, paper
 * width and resolution, characters per line, code page, trailing feed lines, beeper and
 * cash-drawer settings. Field defaults describe an 80 mm, 203 dpi printer with 48 characters per
 * line. getDots and getDpMiddle derive dot geometry from dpi and paper width, and
 * syncWithBackoffice hands the row to Base for back-office sync after two guard checks.
 */
package cz.welrario.pos.models;

import android.content.Context;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

import cz.welrario.pos.Base;
import cz.welrario.pos.MyApplication;

@Table(name = "Printers")
public class Printers extends Model {

    @Column(name = "cloud_id")
    private long cloud_id = 0;

    /**
     * Device name, printer model and printer name all start from the same default string.
     */
    @Column(name = "device_name")
    private String device_name = "Citaq H14";

    @Column(name = "cloud")
    private boolean cloud = false;

    @Column(name = "devtype")
    private int devtype = 1;

    @Column(name = "product_id")
    private int product_id = 0;

    @Column(name = "mac_adress")
    private String mac_adress;

    @Column(name = "printer_model")
    private String printer_model = "Citaq H14";

    @Column(name = "printer_name")
    private String printer_name = "Citaq H14";

    @Column(name = "temp_name")
    private String temp_name = "";

    /**
     * Paper width that getDpMiddle treats as millimetres, multiplying it by dots per millimetre.
     */
    @Column(name = "width_of_paper")
    private int width_of_paper = 80;

    @Column(name = "dpi")
    private int dpi = 203;

    private int dots = 8; // dots per 1 mm

    /**
     * Line width in characters, kept separately from the dot width computed from paper and dpi.
     */
    @Column(name = "amount_chars_on_line")
    private int amount_chars_on_line = 48 ;

    /**
     * A value of 99 makes syncWithBackoffice refuse to sync.
     */
    @Column(name = "printer_type")
    private int printer_type = 1;

    @Column(name = "codepage")
    private String codepage = "cp852";

    @Column(name = "end_lines")
    private int end_lines = 5;

    /**
     * No initialiser, so a new row starts at 0.
     */
    @Column(name = "clip_to")
    private int clip_to;

    @Column(name = "active")
    private boolean active = true;

    @Column(name = "without_accent")
    private boolean without_accent = false;

    @Column(name = "beeper")
    private boolean beeper = false;

    @Column(name = "beeper_times")
    private int beeper_times = 3;

    @Column(name = "beeper_space")
    private int beeper_space = 6;

    @Column(name = "cash_drawer")
    private boolean cash_drawer = true;

    public boolean hasCashDrawer() {
        return cash_drawer;
    }
    public void setCashDrawer(boolean has_cash_drawer) {
        this.cash_drawer = has_cash_drawer;
    }

    public boolean isActive() {
        return active;
    }
    public void setActive(boolean active) {
        this.active = active;
    }
    public int getClip_to() {
        return clip_to;
    }
    public void setClip_to(int clip_to) {
        this.clip_to = clip_to;
    }

    public int getDevtype() {
        return devtype;
    }

    public void setDevtype(int devtype) {
        this.devtype = devtype;
    }

    public String getDeviceName() {
        return device_name;
    }
    public void setDevice_name(String device_name) {
        this.device_name = device_name;
    }

    public String getMacAddress() {
        return mac_adress;
    }

    public void setMac_adress(String mac_adress) {
        this.mac_adress = mac_adress;
    }

    public String getPrinter_model() {
        return printer_model;
    }

    public void setPrinter_model(String printer_model) {
        this.printer_model = printer_model;
    }

    public String getPrinter_name() {
        return printer_name;
    }
    public void setPrinter_name(String printer_name) {this.printer_name = printer_name; }

    public int getWidth_of_paper() {
        return width_of_paper;
    }
    public void setWidth_of_paper(int width_of_paper) {
        this.width_of_paper = width_of_paper;
    }

    public int getAmount_chars_on_line() {
        return amount_chars_on_line;
    }
    public void setAmount_chars_on_line(int amount_chars_on_line) { this.amount_chars_on_line = amount_chars_on_line; }

    public int getPrinter_type() {
        return printer_type;
    }
    public void setPrinter_type(int printer_type) { this.printer_type = printer_type; }

    public String getCodepage() {
        return codepage;
    }
    public void setCodepage(String codepage) {this.codepage = codepage; }

    public long getCloud_id() {
        return cloud_id;
    }
    public void setCloud_id(long cloud_id) {
        this.cloud_id = cloud_id;
    }

    public int getEnd_lines() {
        return end_lines;
    }

    public void setEnd_lines(int end_lines) {
        this.end_lines = end_lines;
    }

    public boolean isWithout_accent() { return without_accent; }
    public void setWithout_accent(boolean without_accent) { this.without_accent = without_accent; }

    /**
     * Throws BackofficeException without syncing when the printer type is 99 or the application
     * reports the back office offline; otherwise Base.syncPrinterWithBo does the work. context is
     * cast to MyApplication, so any context that is not that application object throws
     * ClassCastException.
     */
    public void syncWithBackoffice(Context context, Base base) throws BackofficeException {

        // The type check comes first, so for type 99 the online check is never made.
        if(getPrinter_type() == 99 || !((MyApplication)context).isBackoffice_online(null, "")) {
            throw new BackofficeException();
        }

        base.syncPrinterWithBo(this);
    }

    public boolean isCloud()
    {
        return this.cloud;
    }
    public void setCloud(boolean cloud) {
        this.cloud = cloud;
    }

    public int getProductId()
    {
        return this.product_id;
    }
    public void setProductId(int product_id) {
        this.product_id = product_id;
    }

    public boolean isBeeper() {
        return beeper;
    }
    public void setBeeper(boolean beeper) {
        this.beeper = beeper;
    }

    public int getBeeperTimes() {
        return beeper_times;
    }
    public void setBeeperTimes(int beeper_times) {
        this.beeper_times = beeper_times;
    }

    public int getBeeperSpace() {
        return beeper_space;
    }
    public void setBeeperSpace(int beeperSpace) {
        this.beeper_space = beeperSpace;
    }

    public String getTempName() {
        return temp_name;
    }
    public void setTempName(String temp_name) {
        this.temp_name = temp_name;
    }

    public int getDpi() { return dpi; }
    public void setDpi(int dpi) {
        this.dpi = dpi;
    }

    /**
     * Rounds dpi over 25.3 to whole dots per millimetre: 203 gives 8.02, so 8, and 300 gives
     * 11.86, so 12.
     */
    public int getDots() {
        // derived from dpi, not from the stored dots field
        return (int)Math.round(this.dpi / 25.3);
    }
    /**
     * Dot offset of the paper centre in integer arithmetic: 80 mm at 8 dots per millimetre gives
     * 80 * 8 / 2 = 320.
     */
    public int getDpMiddle() {
        return (this.width_of_paper * this.getDots() / 2);
    }

    public void setDots(int dots) { this.dots = dots; }
}
