/*
 * ActiveAndroid model for a sellable catalogue item, holding its pricing, taxes, stock, printer
 * routing and back-office sync state. Several values are derived rather than read raw. The price
 * drops to zero for container liability tenders, the discounted price applies a percentage before
 * a fixed amount, and the quantity is delegated to a linked Element when one is set. Items whose
 * product_type is "MasterVariant" own variant rows that point back to them through master_item.
 * Local edits are marked with need_sync, and syncWithBackoffice either pushes the item or throws.
 */
package cz.welrario.pos.models;

import android.content.Context;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;

import cz.welrario.pos.Constant;
import cz.welrario.pos.Base;
import cz.welrario.pos.MyApplication;
import cz.welrario.pos.elements.models.Element;

import java.util.List;

@Table(name = "Items")
public class Items extends Model implements NamedModel {

    /**
     * With REPLACE, SQLite resolves a duplicate cloud_id by deleting the existing row and
     * inserting this one, so re-importing an item overwrites rather than fails.
     */
    @Column(name = "cloud_id", unique = true, onUniqueConflict =  Column.ConflictAction.REPLACE)
    private long cloud_id;

    @Column(name = "ascii")
    private String ascii;

    @Column(name = "barcode")
    private String barcode;

    @Column(name = "description")
    private String description;

    @Column(name = "name")
    private String name;

    @Column(name = "name_for_printer")
    private String name_for_printer;

    @Column(name = "price")
    private Double price;

    @Column(name = "size")
    private Double size;

    @Column(name = "sku")
    private String sku;

    @Column(name = "item_id")
    private String item_id;

    /**
     * When the linked Element row is deleted, this column becomes null and quantity falls back to
     * the item's own quantity column.
     */
    @Column(name = "element", onDelete = Column.ForeignKeyAction.SET_NULL, onUpdate = Column.ForeignKeyAction.CASCADE)
    private Element element;

    @Column(name = "plu")
    private String plu;

    /**
     * Used only when no element is linked; see getQuantity/setQuantity.
     */
    @Column(name = "quantity")
    private Double quantity;

    @Column(name = "category_name")
    private String category_name;

    @Column(name = "supplier_name")
    private String supplier_name;

    @Column(name = "active")
    private Boolean active;

    @Column(name = "tax")
    private Taxes tax;

    @Column(name = "takeawayTax")
    private Taxes takeawayTax;

    @Column(name = "need_sync")
    private boolean need_sync = false;

    @Column(name = "synced")
    private Boolean synced;

    @Column(name = "unit")
    private String unit;

    @Column(name = "discount")
    private double discount;

    @Column(name = "discount_in_amount")
    private double discount_in_amount;

    @Column(name = "inventory")
    private boolean inventory;

    @Column(name = "sell_over_stock")
    private boolean sell_over_stock;

    @Column(name = "product_type")
    private String product_type;

    /**
     * Deleting a master item cascades to delete all its variant rows.
     */
    @Column(name = "master_item", onUpdate = Column.ForeignKeyAction.CASCADE , onDelete = Column.ForeignKeyAction.CASCADE)
    private Items master_item;

    @Column(name = "weigh")
    private boolean weigh;

    @Column(name = "modifier")
    private boolean modifier;

    @Column(name = "discountable")
    private boolean discountable;

    @Column(name = "liability_tender")
    private int liability_tender;

    @Column(name = "is_custom_compose")
    private boolean is_custom_compose = false;

    /**
     * Treated as a flag by isShippingToPrinter: any non-zero value means true.
     */
    @Column(name = "shippingToPrinter")
    private int shippingToPrinter = 0;

    @Column(name = "measure_text")
    private String measure_text;

    private boolean locked = false;

    public Items() {
    }

    public Boolean getSynced() {
        return synced;
    }

    public void setSynced(final Boolean synced) {
        this.synced = synced;
    }

    public Items getMasterItem() {
        return master_item;
    }

    public void setMasterItem(final Items master_item) {
        this.master_item = master_item;
    }

    public int getLiability_tender() {
        return liability_tender;
    }

    public void setLiability_tender(final int liability_tender){ this.liability_tender = liability_tender; }

    /**
     * Both conditions must hold: discountable true with liability_tender 6 gives false, and only
     * liability_tender 0 lets the discountable flag through.
     */
    public boolean isDiscountable() {
        return discountable && liability_tender == 0;
    }

    public void setDiscountable(final boolean discountable) {
        this.discountable = discountable;
    }

    public boolean isShippingToPrinter() {
        return shippingToPrinter != 0;
    }

    public int getShippingToPrinter() {
        return shippingToPrinter;
    }

    public void setShippingToPrinter(final int shippingToPrinter) {
        this.shippingToPrinter = shippingToPrinter;
    }

    public double getDiscount_in_amount() {
        return discount_in_amount;
    }

    public void setDiscount_in_amount(final double discount_in_amount) {
        this.discount_in_amount = discount_in_amount;
    }

    public double getDiscount() {
        return discount;
    }

    public void setDiscount(final double discount) {
        this.discount = discount;
    }

    public Double getPrice() {
        // Liability tender 6 items are always free
        if (getLiability_tender() == Constant.LIABILITY_TENDER_CONTAINER)
            return 0d;
        // Outside the container case this may return null when no price is stored.
        return price;
    }

    public void setPrice(final Double price) {
        this.price = price;
    }

    @Override
    public boolean isWeigh() {
        return weigh;
    }

    public void setWeigh(final boolean weigh) {
        this.weigh = weigh;
    }

    public long getCloud_id() {
        return cloud_id;
    }

    public void setCloud_id(final long cloud_id) {
        this.cloud_id = cloud_id;
    }

    public String getAscii() {
        return ascii;
    }

    public void setAscii(final String ascii) {
        this.ascii = ascii;
    }

    public String getBarcode() {
        return barcode;
    }

    public void setBarcode(final String barcode) {
        this.barcode = barcode;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(final String description) {
        this.description = description;
    }

    @Override
    public String getName() {
        return name;
    }

    public void setName(final String name) {
        this.name = name;
    }

    public String getNameForPrinter() {
        return name_for_printer;
    }

    public void setNameForPrinter(final String name_for_printer) {
        this.name_for_printer = name_for_printer;
    }

    public String getSku() {
        return sku;
    }

    public void setSku(final String sku) {
        this.sku = sku;
    }

    public String getItemId() {
        return item_id;
    }

    public void setItemId(final String item_id) {
        this.item_id = item_id;
    }

    public String getPlu() {
        return plu;
    }

    public void setPlu(final String plu) {
        this.plu = plu;
    }

    public Taxes getTax() {
        return tax;
    }

    public void setTax(final Taxes tax) {
        this.tax = tax;
    }

    public boolean isInventory() {
        return inventory;
    }

    public void setInventory(final boolean inventory) {
        this.inventory = inventory;
    }

    public boolean isSell_over_stock() {
        return sell_over_stock;
    }

    public void setSell_over_stock(final boolean sell_over_stock) {
        this.sell_over_stock = sell_over_stock;
    }

    public Double getQuantity() {
        // A linked element's quantity takes precedence over the stored quantity column.
        if (element != null)
            return element.getQuantity();
        return quantity;
    }

    public void setQuantity(final Double quantity) {
        // Only the element is updated, leaving the item's own quantity column at its old value,
        // which becomes visible again if the element is later unlinked.
        if (element != null)
            element.setQuantity(quantity);
        else
            this.quantity = quantity;
    }

    public String getUnit() {
        return unit;
    }

    public void setUnit(final String unit) {
        this.unit = unit;
    }

    public Taxes getTakeawayTax() {
        return takeawayTax;
    }

    public void setTakeawayTax(final Taxes takeawayTax) {
        this.takeawayTax = takeawayTax;
    }

    public Element getElement() {
        return element;
    }

    public void setElement(Element element) {
        this.element = element;
    }

    public Double getSize() {
        return size;
    }

    public void setSize(Double size) {
        this.size = size;
    }

    /**
     * Only changes the field in memory; the flag reaches the database when the item is saved.
     */
    public void setNeedSync(){
        need_sync = true;
    }

    public void synced() {
        need_sync = false;
    }

    public boolean isNeedSync() {
        return need_sync;
    }

    public void syncWithBackoffice(Context context, Base base) throws BackofficeException {
        // All three conditions must hold: online, auto-send preference enabled, and back office
        // reachable. The context must be the MyApplication instance, otherwise the cast throws
        // ClassCastException. Nothing here clears need_sync.
        if (base.isOnline() && base.iscPref_auto_send_to_bo() &&
                ((MyApplication) context).isBackoffice_online(null, "")) {
            base.sendItemToBo(this);
        } else {
            // Callers use this exception to learn that the item was not sent.
            throw new BackofficeException();
        }
    }

    public boolean isLocked() {
        return locked;
    }

    public void setLocked(boolean locked) {
        this.locked = locked;
    }

    /**
     * Reads the raw price field rather than getPrice(), so the container-tender zero price does
     * not apply here.
     */
    public Double getPriceAfterDiscount(){
        if (price != null) {
            if (isInDiscount()){
                // A percentage discount wins over an amount. Price 200 with discount 10 gives 200
                // - 200/100*10 = 180; with both 10% and 15 set, the 15 is ignored.
                if (getDiscount() != 0d){
                    return price - (price / 100.0 * getDiscount());
                } else if (getDiscount_in_amount() != 0d){
                    // A fixed amount is subtracted with no lower bound, e.g. price 200 minus 15
                    // gives 185, and price 10 minus 15 gives -5.
                    return price - getDiscount_in_amount();
                } else {
                    return price;
                }
            } else {
                return price;
            }
        } else {
            return null;
        }
    }

    public boolean isInDiscount(){
        // Any non-zero value counts, including negative ones.
        return discount != 0d || discount_in_amount != 0d;
    }

    public String getMeasureText() {
        return measure_text;
    }

    public void setMeasureText(final String measure_text) {
        this.measure_text = measure_text;
    }

    public String getCategoryName() {
        return category_name;
    }

    public void setCategoryName(String category_name) {
        this.category_name = category_name;
    }

    public String getSupplierName() {
        return supplier_name;
    }

    public void setSupplierName(String supplier_name) {
        this.supplier_name = supplier_name;
    }

    public Boolean getActive() {
        return active;
    }

    public void setActive(Boolean active) {
        this.active = active;
    }

    public String getProductType() {
        return product_type;
    }

    public void setProductType(String product_type) {
        this.product_type = product_type;
    }

    public boolean isMasterVariant() {
        // Exact, case-sensitive match; a null product_type gives false.
        return product_type != null && product_type.equals("MasterVariant");
    }

    public boolean isModifier() {
        return modifier;
    }

    public void setModifier(boolean modifier) {
        this.modifier = modifier;
    }

    public boolean isCustomCompose() {
        return is_custom_compose;
    }

    public void setCustomCompose(final boolean is_custom_compose) {
        this.is_custom_compose = is_custom_compose;
    }

    /**
     * Queries the database on every call. For a master item it returns its variants sorted by name
     * (possibly an empty list); for any other item it returns null, so callers must null-check.
     */
    public List<Items> getVariants(){
        if (isMasterVariant()){
            return new Select().from(Items.class).where("master_item = ?", getId()).orderBy("name ASC").execute();
        }
        return null;
    }
}
