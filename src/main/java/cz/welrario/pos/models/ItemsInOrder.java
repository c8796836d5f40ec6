/*
 * One line of an order, stored through ActiveAndroid in the Items_In_Order table, with the item's
 * name, base unit price, amount, discount and tax, linked to its order and optionally to a
 * catalogue item. Prices are worked out on each read: the stored base price plus the extra prices
 * of modifiers joined through ModifierItemOrder, less a percentage or fixed discount, and a linked
 * loyalty card forces a 100 percent discount. Totals multiply that unit price by the amount, and
 * the tax split uses the Taxes row picked by getTax through a chain of fallbacks. Saving stamps
 * last_update unless a save variant turns that off for one call.
 */
package cz.welrario.pos.models;

import android.text.TextUtils;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;

import cz.welrario.pos.loyalty.model.LoyaltyCardItemOrder;

import java.util.ArrayList;
import java.util.List;

@Table(name = "Items_In_Order")
public class ItemsInOrder extends Model implements NamedModel {

    /**
     * Deleting the catalogue item sets this to null but keeps the order line, so isDiscountable
     * then returns true and getPrintName falls back to the stored name.
     */
    @Column(name = "item", onDelete = Column.ForeignKeyAction.SET_NULL, onUpdate = Column.ForeignKeyAction.CASCADE)
    private Items item;

    @Column(name = "name")
    private String name;
    @Column(name = "note")
    private String note;

    @Column(name = "discount_reason")
    private String nameOfDiscount;

    @Column(name = "date_of_created")
    private long date_of_created;

    @Column(name = "price")
    private double price;

    @Column(name = "amount")
    private double amount;

    @Column(name = "amount_return")
    private double amount_return;

    @Column(name = "tax")
    private Taxes tax;

    @Column(name = "override_tax")
    private Taxes override_tax;

    /**
     * Deleting the order also deletes its lines.
     */
    @Column(name = "orders", onDelete = Column.ForeignKeyAction.CASCADE)
    private Orders orders;

    @Column(name = "discount")
    private double discount;

    @Column(name = "discount_in_amount")
    private double discount_in_amount;

    @Column(name = "inProcess")
    private boolean inProcess;

    @Column(name = "weigh")
    private boolean weigh;

    @Column(name = "liability_tender")
    private int liability_tender = 0;

    /**
     * Preloads tax with the Taxes row whose cloudId is 0; if no such row exists this stays null
     * and getTax resolves it later.
     */
    public ItemsInOrder() {
        super();

        tax = new Select()
                .from(Taxes.class)
                .where("cloudId = ?",
                        0)
                .executeSingle();
        shippingToPrinter = 0;
        inProcess = false;
        weigh = false;
    }

    public int getLiability_tender() {
        return liability_tender;
    }

    public void setLiability_tender(int liability_tender) {
        this.liability_tender = liability_tender;
    }

    /**
     * Base price plus modifier extras, with no discount applied; a database error or null while
     * reading modifiers leaves the result at the bare base price.
     */
    public double getPrice_before_discount(){
        double r = price;

        try{
            r += getModifiersExtraPrice();
        }
        catch (android.database.sqlite.SQLiteException | NullPointerException e){

        }

        return r;
    }

    /**
     * Because getDiscount returns 100 for loyalty-linked lines, such lines count as discounted
     * even when both stored discounts are zero.
     */
    public boolean isInDiscount(){
        return getDiscount() != 0.0 || getDiscount_in_amount() != 0.0;
    }

    /**
     * Deleting the referenced line also deletes this one.
     */
    @Column(name = "dependent_item", onDelete = Column.ForeignKeyAction.CASCADE)
    private ItemsInOrder dependent_item;


    @Column(name = "cloud_id")
    private long cloud_id;

    public long getCloudId() {
        return cloud_id;
    }

    public void setCloudId(long cloud_id) {
        this.cloud_id = cloud_id;
    }

    public double getDiscount_in_amount() {
        return discount_in_amount;
    }

    /**
     * Rounds to two decimals, e.g. 12.345 gives Math.round(1234.5) = 1235, so 12.35; lines whose
     * item is not discountable always store 0.
     */
    public void setDiscount_in_amount(double discount_in_amount_) {
        if(isDiscountable()){
            this.discount_in_amount = (double) Math.round(discount_in_amount_ * 100) / 100;
        }
        else {
            this.discount_in_amount = 0;
        }
    }

    public boolean isDiscountable(){
        // A line with no catalogue item is treated as discountable.
        return item == null || (item != null && item.isDiscountable());
    }

    public void setInProcess(boolean in) {
        inProcess = in;
    }

    public boolean isInProcess() {
        return false;
    }

    @Override
    public boolean isWeigh() {
        return weigh;
    }

    public void setWeigh(boolean weigh) {
        this.weigh = weigh;
    }

    public String getNote(){
        return this.note;
    }

    /**
     * With no modifiers the plain note is returned, which may be null; otherwise the modifier list
     * is returned alone or followed by the note in brackets, e.g. "bez X, Y (note)".
     */
    public String getPosNote(boolean with_modifiers) {
        String modifier_note = getModifiersNote(false);

        if(modifier_note.isEmpty()){
            return this.note;
        }
        else {
            if(note == null || note.isEmpty()){
                return modifier_note;
            }

            return modifier_note + " (" + this.note + ")";
        }
    }

    public void setNote(String note) {
        this.note = note;
    }

    /**
     * Adds modifier extras to the base price, then subtracts the discount, and a percentage wins
     * over a fixed amount when both are set: base 100 with +20 of modifiers and 10 percent gives
     * 120 - 12 = 108; with a fixed discount of 15 instead it gives 105.
     */
    public double getPrice() {
        double before_discount = this.price;

        try{
            before_discount += getModifiersExtraPrice();
        }
        catch (android.database.sqlite.SQLiteException | NullPointerException  e){

        }

        if(isInDiscount()){
            double discount = before_discount;

            if(getDiscount() != 0) {
                discount = (before_discount / 100.0) * getDiscount();
            }
            else if(getDiscount_in_amount() != 0) {
                 discount = getDiscount_in_amount();
            }
            else {
                return before_discount;
            }

            return before_discount - discount;
        }
        else return before_discount;
    }

    /**
     * Cena polozky bez modifikatoru
     * @param modify zda se ma uplatnit sleva
     * @return cena bez modifikatoru, pri modify vcetne slevy
     */
    public double getPriceWithoutModifier(boolean modify) {
        // Same discount rules as getPrice but on the base price alone, e.g. base 100 with 10
        // percent gives 90.
        if(isInDiscount() && modify) {
            if(getDiscount() != 0){
                return price - (price /100.0) * getDiscount();
            } else if(getDiscount_in_amount() != 0) {
                return price - getDiscount_in_amount();
            } else {
                return price;
            }
        }
        else {
            return price;
        }
    }

    /**
     * Modifiers of a "nooption" group get the Czech prefix "bez" (without), matching the
     * subtraction of their price in getModifiersExtraPrice; names keep the order from
     * getModifiers.
     */
    public String getModifiersNote(boolean short_) {
        List<String> names = new ArrayList<>();

        for(Modifier m : getModifiers()){
            switch (m.getModifierGroup().getType()){
                case "nooption":
                    names.add("bez " + m.getName());
                    break;
                default:
                    names.add(m.getName());
                    break;
            }
        }

        return TextUtils.join(", ", names);
    }

    /**
     * Joins the modifiers' cloud ids with a pipe, e.g. "12|15"; an empty string when there are
     * none.
     */
    public String getModifiersIds() {
        List<Long> ids = new ArrayList<>();

        for(Modifier mod : getModifiers()){
            ids.add(mod.getCloudId());
        }

        return TextUtils.join("|", ids);
    }

    /**
     * Finds modifiers through ModifierItemOrder rows that point at this line's id, so the line
     * must be saved first; sorted by group ordinal, then modifier ordinal.
     */
    public List<Modifier> getModifiers(){
        return new Select().from(Modifier.class)
                .as("m")
                .join(ModifierItemOrder.class)
                .as("mio").on("mio.modifier=m.id")
                .join(ModifierGroup.class)
                .as("mg").on("mg.id=m.modifier_group")
                .where("mio.item_order = ?", this.getId())
                .orderBy("mg.ordinal_number ASC, m.ordinal_number ASC")
                .execute();
    }

    /**
     * Sums extra prices, skipping modifiers without one; "nooption" modifiers subtract, e.g. a +20
     * extra and a removed 5 give 15.
     */
    public double getModifiersExtraPrice(){
        Double modifiers_extra_price = 0.0;

        for(Modifier m : new Select().from(Modifier.class)
                .as("m")
                .join(ModifierItemOrder.class)
                .as("mio").on("mio.modifier=m.id")
                .where("mio.item_order = ?", this.getId())
                .execute()){
            if(m.getExtraPrice() == null) continue;

            if(m.getModifierGroup().getType().equals("nooption")){
                modifiers_extra_price -= m.getExtraPrice();
            }
            else {
                modifiers_extra_price += m.getExtraPrice();
            }
        }

        return modifiers_extra_price;
    }

    /**
     * Rounded to two decimals like the discounts.
     */
    public void setPrice(double price_) {
        this.price = (double) Math.round(price_ * 100) / 100;
    }

    /**
     * Amount times discounted unit price, e.g. 2 × 108 = 216.
     */
    public double getFinalPrice() {
        return getAmount() * getPrice();
    }

    public double getFinalPriceWithoutModifier() {
        return getAmount() * getPriceWithoutModifier(true);
    }

    public String getProductName(){
        return this.name;
    }

    /**
     * A loyalty link overrides the stored percentage with 100, so getPrice subtracts the whole
     * price and returns 0.
     */
    public double getDiscount() {
        // Pokoušíme se hledat přidělenou věrnostní kartu
        if(hasLoyaltyDiscount()) return 100d;

        return discount;
    }

    public void setDiscount(double discount_) {
        if(isDiscountable()){
            this.discount = (double) Math.round(discount_ * 100) / 100;
        }
        else {
            this.discount = 0;
        }
    }

    /**
     * A loyalty link replaces the stored reason with a fixed Czech label for a loyalty discount.
     */
    public String getDiscountReason() {
        // Pokoušíme se hledat přidělenou věrnostní kartu
        if(hasLoyaltyDiscount()) return "V\u011brnostn\u00ed sleva";

        return nameOfDiscount;
    }

    @Column(name = "shippingToPrinter")
    private double shippingToPrinter;

    public double getShippingToPrinter() {
        return shippingToPrinter;
    }

    public void setShippingToPrinter(double shippingToPrinter) {
        // Rounded to three decimals.
        this.shippingToPrinter = (double) Math.round(shippingToPrinter * 1000) / 1000;
    }

    @Column(name = "printer")
    private int printer;

    public int getPrinter() {
        // An unset printer (0) is reported as printer 1.
        return printer == 0 ? 1 : printer;
    }

    public void setPrinter(int printer) {
        this.printer = printer;
    }

    @Override
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPrintName() {
        // The item's printer name is used when set and non-empty, otherwise the line's own name.
        return (item != null && item.getNameForPrinter() != null && !item.getNameForPrinter().isEmpty()) ? item.getNameForPrinter() : name;
    }

    public double getAmount() {
        return amount;
    }

    public void setAmount(double amount_) {
        // Three decimals allow weighed amounts, e.g. 0.12345 becomes 0.123.
        this.amount = (double) Math.round(amount_ * 1000) / 1000;
    }


    public long getDate_of_created() {
        return date_of_created;
    }

    public void setDate_of_created(long date_of_created) {
        this.date_of_created = date_of_created;
    }

    public Orders getOrders() {
        return orders;
    }

    public void setOrders(Orders orders) {
        this.orders = orders;
    }

    public String getNameOfDiscount() {
        return nameOfDiscount;
    }

    public void setNameOfDiscount(String nameOfDiscount) {
        this.nameOfDiscount = nameOfDiscount;
    }

    /**
     * Resolution order: the stored tax, else the item's tax, else the first used tax with
     * default_tax first; the choice is kept in the field. If the line has an order and an item,
     * the order is reloaded: a takeaway table with an item takeaway tax returns that tax without
     * storing it, an item without tax returns the default used tax, and anything else returns the
     * stored tax.
     */
    public Taxes getTax() {
        if(tax == null && item != null) {
            tax = getItem().getTax();
        }

        if(tax == null) {
            tax = new Select()
                    .from(Taxes.class)
                    .where("used =?",
                            true)
                    .orderBy("default_tax DESC, used ASC")
                    .executeSingle();
        }
        try{
            if(orders != null && item != null) {
                Orders order1 = new Select()
                        .from(Orders.class)
                        .where("id =?",
                                orders.getId())
                        .executeSingle();

                if(order1.getTable() != null && order1.getTable().isTakeaway() && item.getTakeawayTax() != null){
                    return item.getTakeawayTax();
                }

                if(item.getTax() == null){
                    return new Select()
                            .from(Taxes.class)
                            .where("used =?",
                                    true)
                            .orderBy("default_tax DESC, used ASC")
                            .executeSingle();

                }
            else {
                return tax;
            }}
            else {
                return tax;
            }
        } catch(NullPointerException e){return tax;}
    }

    public void setTax(Taxes tax_) {
        this.tax = tax_;
    }

    public double getCost() {
        return getPrice() * getAmount();
    }

    public double getGross() {
        // Cost minus the tax part, e.g. cost 100 with coefficient 0.2 gives 80, and getTaxSales
        // gives the other 20.
        return getPrice() * getAmount() - getPrice() * getAmount() * getTax().getCoeficient();
    }

    public double getTaxSales() {
        return getPrice() * getAmount() * getTax().getCoeficient();
    }

    public Items getItem() {
        return item;
    }

    public void setItem(Items item) {
        this.item = item;
    }

    @Column(name = "last_update")
    private long last_update;

    /**
     * Read by save() to decide whether last_update is stamped; the save variants below switch it
     * off for one call.
     */
    protected boolean setUpdate = true;

    @Override
    public Long save() {
        if(setUpdate)
            last_update = System.currentTimeMillis();

        return super.save();
    }

    public Long saveWithoutUpdate() {
        setUpdate = false;
        Long r = save();
        setUpdate = true;

        return r;
    }

    /**
     * save(true) behaves like save(); save(false) is the same as saveWithoutUpdate.
     */
    public Long save(boolean update){
        if(!update)
            setUpdate = false;

        Long r = save();

        if(!update)
            setUpdate = true;

        return r;
    }

    public double getFinalPriceBeforeDiscount() {
        return getAmount() * getPrice_before_discount();
    }

    public Taxes getOverrideTax() {
        return override_tax;
    }

    public void setOverrideTax(Taxes tax_) {
        this.override_tax = tax_;
    }

    public ItemsInOrder getDependent_item() {
        return dependent_item;
    }

    public void setDependent_item(ItemsInOrder dependent_item) {
        this.dependent_item = dependent_item;
    }

    public double getAmountReturn() {
        return amount_return;
    }

    /**
     * Prefers the catalogue item's price over this line's computed price; any exception yields 0.
     */
    public double getPricePerUnit() {
        try {
            if (this.item != null) {
                return item.getPrice();
            }
            return getPrice();
        }catch (Exception e){
            return 0;
        }
    }

    public void setAmountReturn(double amount_return) {
        this.amount_return = amount_return;
    }

    public boolean isTaxTakeaway(){
        // True only when the tax resolved by getTax is the item's takeaway tax, compared by id.
        if(getItem() != null && getItem().getTakeawayTax() != null && getTax() != null){
            return getItem().getTakeawayTax().getId().equals(getTax().getId());
        }

        return false;
    }

    /**
     * Runs a query on every call, so getPrice and getDiscount each query the database; a null or
     * database error counts as no loyalty discount.
     */
    public boolean hasLoyaltyDiscount(){
        try {
            return new Select()
                    .from(LoyaltyCardItemOrder.class)
                    .where("itemsInOrder = ?", getId())
                    .exists();
        } catch (NullPointerException | android.database.sqlite.SQLiteException e) {
        }

        return false;
    }

    public boolean isEditable() {
            return true;
    }

}
