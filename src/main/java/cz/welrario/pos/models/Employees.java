/*
 * ActiveAndroid model for one row of the Employees table, holding an employee's login credentials
 * (PIN, barcode, token), name, role flags and a cap on the discount they may give. The role flags
 * and the cap are read straight from columns. Each is...Permission method instead runs its own
 * query against EmployeeAuthorization, looking for a row that pairs a fixed authorization_id with
 * this employee's getId(). That id is assigned by ActiveAndroid when the row is saved or loaded,
 * so permission checks on an unsaved instance have no real id to match, and each check costs a
 * database round trip.
 */
package cz.welrario.pos.models;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;

@Table(name = "Employees")
public class Employees extends Model {

    /**
     * Unique external identifier. Unlike Items.cloud_id, no conflict action is declared, so
     * inserting a second row with the same value is left to the default unique-constraint
     * handling.
     */
    @Column(name = "cloudId", unique = true)
    protected long cloudId;

    @Column(name = "pin")
    protected String pin;

    @Column(name = "firstname")
    protected String firstname;

    @Column(name = "surname")
    protected String surname;

    @Column(name = "active")
    protected boolean active;

    @Column(name = "barcode")
    protected String barcode;

    @Column(name = "token")
    protected String token;

    @Column(name = "backoffice_manager")
    protected boolean backoffice_manager;

    @Column(name = "backoffice_warehouse")
    protected boolean backoffice_warehouse;

    @Column(name = "admin")
    protected boolean admin;

    @Column(name = "manager")
    protected boolean manager;

    @Column(name = "need_changelog")
    protected boolean need_changelog;

    @Column(name = "need_time_clock")
    protected boolean need_time_clock;

    /**
     * The 100 applies only to freshly constructed instances; rows loaded from the database take
     * the stored column value instead.
     */
    @Column(name = "max_discount_in_percent")
    protected int max_discount_in_percent = 100;


    public Employees() {}

    /**
     * Derived only from the manager flag: manager gives 1, anything else gives 0, so an employee
     * with admin or backoffice flags set but manager false is still group 0.
     */
    public int getGroup(){
        return (isManager()) ? 1 : 0;
    }

    public String getPin() {
        return pin;
    }

    public void setPin(final String pin) {
        this.pin = pin;
    }

    public long getCloudId() {
        return cloudId;
    }

    public void setCloudId(final long cloudId) {
        this.cloudId = cloudId;
    }

    public String getFirstname() {
        return firstname;
    }

    public void setFirstname(final String firstname) {
        this.firstname = firstname;
    }

    public String getSurname() {
        return surname;
    }

    public void setSurname(final String surname) {
        this.surname = surname;
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(final boolean active) {
        this.active = active;
    }

    public String getBarcode() {
        return barcode;
    }

    public void setBarcode(String barcode) {
        this.barcode = barcode;
    }

    /**
     * Uses plain string concatenation, so a null part prints as the text "null", e.g. firstname
     * "Ann" with surname null gives "Ann null".
     */
    public String getFullname() {
        return getFirstname() + " " + getSurname();
    }

    public void setBackofficeManager(final boolean backoffice_manager) {
        this.backoffice_manager = backoffice_manager;
    }

    public void setBackofficeWarehouse(final boolean backoffice_warehouse) {
        this.backoffice_warehouse = backoffice_warehouse;
    }

    public void setAdmin(final boolean admin) {
        this.admin = admin;
    }

    public void setManager(final boolean manager) {
        this.manager = manager;
    }

    public String getToken() {
        return token;
    }

    public void setToken(final String token) {
        this.token = token;
    }

    /**
     * Getter names here keep the column spelling while the matching setters use camel case.
     */
    public boolean isBackoffice_manager() {
        return backoffice_manager;
    }

    public boolean isBackoffice_warehouse() {
        return backoffice_warehouse;
    }

    public boolean isAdmin() {
        return admin;
    }

    public boolean isManager() {
        return manager;
    }

    public boolean isNeedChangelog() {
        return need_changelog;
    }

    public void setNeedChangelog(final boolean need_changelog) {
        this.need_changelog = need_changelog;
    }

    public boolean isNeedTimeClock() {
        return need_time_clock;
    }

    public void setNeedTimeClock(final boolean need_time_clock) {
        this.need_time_clock = need_time_clock;
    }

    /**
     * exists() is true as soon as one matching EmployeeAuthorization row is present, so duplicate
     * grants change nothing, and no grant row means false. Every permission method below follows
     * the same pattern and differs only in the literal authorization_id it matches.
     */
    public boolean isAllTransactionPermission(){
        return new Select().from(EmployeeAuthorization.class)
                .where("authorization_id=? AND employee=?", 10, getId())
                .exists();
    }

    /**
     * Same query shape as above, matching authorization_id 19.
     */
    public boolean isItemMinusPermission(){
        return new Select().from(EmployeeAuthorization.class)
                .where("authorization_id=? AND employee=?", 19, getId())
                .exists();
    }

    public boolean isCancelPermission(){
        return new Select().from(EmployeeAuthorization.class)
                .where("authorization_id=? AND employee=?", 11, getId())
                .exists();
    }

    public boolean isReturnPermission(){
        return new Select().from(EmployeeAuthorization.class)
                .where("authorization_id=? AND employee=?", 20, getId())
                .exists();
    }

    public boolean isEditItemPermission(){
        return new Select().from(EmployeeAuthorization.class)
                .where("authorization_id=? AND employee=?", 13, getId())
                .exists();
    }

    public boolean isStockPermission(){
        return new Select().from(EmployeeAuthorization.class)
                .where("authorization_id=? AND employee=?", 12, getId())
                .exists();
    }

    /**
     * Separate id from isStockPermission (21 versus 12), so the two permissions are granted
     * independently of each other.
     */
    public boolean isPreviewStockPermission(){
        return new Select().from(EmployeeAuthorization.class)
                .where("authorization_id=? AND employee=?", 21, getId())
                .exists();
    }

    public boolean isTransactionPermission(){
        return new Select().from(EmployeeAuthorization.class)
                .where("authorization_id=? AND employee=?", 23, getId())
                .exists();
    }

    public boolean isReportPermission(){
        return new Select().from(EmployeeAuthorization.class)
                .where("authorization_id=? AND employee=?", 22, getId())
                .exists();
    }

    public boolean isShiftsPermission(){
        return new Select().from(EmployeeAuthorization.class)
                .where("authorization_id=? AND employee=?", 16, getId())
                .exists();
    }

    public boolean isExtendedSettingsPermission(){
        return new Select().from(EmployeeAuthorization.class)
                .where("authorization_id=? AND employee=?", 18, getId())
                .exists();
    }

    public boolean isDiscountPermission(){
        return new Select().from(EmployeeAuthorization.class)
                .where("authorization_id=? AND employee=?", 15, getId())
                .exists();
    }

    public boolean isPayPermission(){
        return new Select().from(EmployeeAuthorization.class)
                .where("authorization_id=? AND employee=?", 14, getId())
                .exists();
    }

    /**
     * Like the others, this queries on every call; callers that check the same permission
     * repeatedly pay for one query each time.
     */
    public boolean isOpenDrawerPermission(){
        return new Select().from(EmployeeAuthorization.class)
                .where("authorization_id=? AND employee=?", 25, getId())
                .exists();
    }

    public boolean isPriceOverridePermission(){
        return new Select().from(EmployeeAuthorization.class)
                .where("authorization_id=? AND employee=?", 26, getId())
                .exists();
    }

    /**
     * Returned as stored, with no clamping to 0..100; enforcing the cap is left to the caller.
     */
    public int getMaxDiscountInPercent() {
        return max_discount_in_percent;
    }

    /**
     * Accepts any int, including negative values or values above 100.
     */
    public void setMaxDiscountInPercent(int max_discount_in_percent) {
        this.max_discount_in_percent = max_discount_in_percent;
    }
}
