/*
 * Persists a stock element as an ActiveAndroid row (name, barcode, quantity, cost, unit data,
 * supplier, warehouse, category link) and derives display values from it. getColor turns quantity
 * and alert_under into a status color on first use, getTotalQuantity multiplies quantity by size,
 * and isWeigh decides from the unit id alone. The color and weigh fields carry no Column
 * annotation, so they live only in memory and are not saved.
 */
package cz.welrario.pos.elements.models;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

import cz.welrario.pos.utils.Utils;

@Table(name = "Element")
public class Element extends Model {

    /**
     * Unique with REPLACE on conflict: saving a row whose cloud_id already exists replaces the
     * existing row instead of failing, so repeated syncs of one cloud record keep a single row.
     */
    @Column(name = "cloud_id", onUniqueConflict = Column.ConflictAction.REPLACE, unique = true)
    protected long cloud_id;

    @Column(name = "name")
    protected String name;

    @Column(name = "barcode")
    protected String barcode;

    /**
     * Boxed, so it may be null; getColor and getTotalQuantity unbox it and need a non-null value.
     */
    @Column(name = "quantity")
    protected Double quantity;

    @Column(name = "cost")
    protected double cost;

    @Column(name = "unit")
    protected String unit;

    @Column(name = "size")
    protected double size;

    @Column(name = "alert_under")
    protected double alert_under;

    @Column(name = "supplier")
    protected String supplier;

    @Column(name = "item_code")
    protected String item_code;

    @Column(name = "unit_shortcut")
    protected String unit_shortcut;

    @Column(name = "unit_id")
    protected int unit_id;

    /**
     * Deleting the category cascades and deletes its elements as well.
     */
    @Column(name = "element_category", onUpdate = Column.ForeignKeyAction.CASCADE, onDelete = Column.ForeignKeyAction.CASCADE)
    protected ElementCategory element_category;

    @Column(name = "sell_in_empty_warehouse")
    protected boolean sell_in_empty_warehouse;

    @Column(name = "warehouse")
    protected String warehouse;

    @Column(name = "ascii")
    protected String ascii;

    /**
     * Not a column, so it is held only in memory; it starts empty, which getColor treats as not
     * yet computed.
     */
    protected String color = "";

    protected boolean weigh = false;

    public long getCloudId() {
        return cloud_id;
    }

    public void setCloudId(long cloud_id) {
        this.cloud_id = cloud_id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getBarcode() {
        return barcode;
    }

    public void setBarcode(String barcode) {
        this.barcode = barcode;
    }

    public Double getQuantity() {
        return quantity;
    }

    public void setQuantity(Double quantity) {
        this.quantity = quantity;
    }

    public double getCost() {
        return cost;
    }

    public void setCost(double cost) {
        this.cost = cost;
    }

    public String getUnit() {
        return unit;
    }

    public void setUnit(String unit) {
        this.unit = unit;
    }

    public double getSize() {
        return size;
    }

    public void setSize(double size) {
        this.size = size;
    }

    public double getAlertUnder() {
        return alert_under;
    }

    public void setAlertUnder(double alert_under) {
        this.alert_under = alert_under;
    }

    public String getSupplier() {
        return supplier;
    }

    public void setSupplier(String supplier) {
        this.supplier = supplier;
    }

    public ElementCategory getElementCategory() {
        return element_category;
    }

    public void setElementCategory(ElementCategory element_category) {
        this.element_category = element_category;
    }

    public boolean isSellInEmptyWarehouse() {
        return sell_in_empty_warehouse;
    }

    public void setSellInEmptyWarehouse(boolean sell_in_empty_warehouse) {
        this.sell_in_empty_warehouse = sell_in_empty_warehouse;
    }

    public String getWarehouse() {
        return warehouse;
    }

    public void setWarehouse(String warehouse) {
        this.warehouse = warehouse;
    }

    public String getItemCode() {
        return item_code;
    }

    public void setItemCode(String item_code) {
        this.item_code = item_code;
    }

    /**
     * Once computed, the color is cached, so a later quantity change shows only after setColor("")
     * is called again.
     */
    public String getColor() {
        if(color.isEmpty())
            setColor("");
        return color;
    }

    // An empty color is derived from the stock level: red when empty, yellow under the alert limit, green otherwise
    public void setColor(String color) {
        if (!color.isEmpty())
            this.color = color;
        else {
            // Example with alert_under 5: quantity -2 or 0 takes the first color, quantity 5 takes
            // the second because the test is <=, and quantity 6 takes the third.
            if (getQuantity() <= 0)
                this.color = "#DD2C00";
            else if (getQuantity() <= getAlertUnder())
                this.color = "#FFD600";
            else this.color = "#009688";
        }
    }

    public String getUnitShortcut() {
        return unit_shortcut;
    }

    public void setUnitShortcut(String unit_shortcut) {
        this.unit_shortcut = unit_shortcut;
    }

    public int getUnitId() {
        return unit_id;
    }

    public void setUnitId(int unit_id) {
        this.unit_id = unit_id;
    }

    /**
     * Example: quantity 3 with size 0.5 gives 1.5.
     */
    public double getTotalQuantity() {
        return getQuantity() * getSize();
    }

    public String getAscii() {
        return ascii;
    }

    public void setAscii(String ascii) {
        this.ascii = ascii;
    }

    public boolean isWeigh() {
        // Returns true only for unit ids 1 and 4; the weigh field is not consulted.
        if (Utils.contains(new int[] { 1, 4 }, getUnitId())) {
            return true;
        } else {
            return false;
        }
    }
}
