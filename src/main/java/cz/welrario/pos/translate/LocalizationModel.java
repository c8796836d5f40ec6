/*
 * Holds the labels printed on receipts, payment-terminal slips and customer-card sections. Each
 * label starts with a Czech default and is overwritten field by field when Gson fills the model
 * from the localization JSON. Plain getters and setters expose each label. getPaymentNameById
 * looks up a payment method's label in the optional payments list and falls back to the accepted
 * label.
 */
package cz.welrario.pos.translate;

import java.util.List;

public class LocalizationModel
{
    /**
     * Gson matches JSON keys to these field names, because no field carries a serialized-name
     * annotation. Renaming a field therefore changes the key the localization resource must use,
     * and any language that omits a key keeps the default given here.
     */
    protected String total = "Celkem";
    protected String bill = "Účet";
    protected String servedBy = "Obsluhoval";
    protected String discount = "Sleva";
    protected String note = "Poznámka";
    protected String in = "IČO";
    protected String vatId = "DIČ";
    protected String printedBy = "Vytisknuto systémem Welrario";
    protected String taxRecapitulation = "DPH REKAPITULACE";
    protected String taxRate = "Sazba";
    protected String taxBase = "Základ";
    protected String tax = "DPH";
    protected String taxSale = "Obrat";
    protected String rounded = "Zaokrouhlení";
    protected String receiptNumber = "Číslo účtenky";
    /**
     * returnAmount and accepted label the change given back and the amount received; accepted also
     * serves as the fallback payment name.
     */
    protected String returnAmount = "Vráceno";
    protected String accepted = "Přijato";
    protected String tipAmount = "Spropitné";
    protected String checkBill = "Kontrolní účet";
    /**
     * walkIn and checkBill are plain labels with no special handling in this class.
     */
    protected String walkIn = "Příchod";

    /**
     * Labels for the card-terminal slip, overridable by JSON keys of the same names like the
     * receipt labels above.
     */
    protected String paymentTerminalHeader = "STVRZENKA PRO ZÁKAZNÍKA";
    protected String paymentTerminalTerminal = "Terminal";
    protected String paymentTerminalCard = "Karta";
    protected String paymentTerminalAid = "AID";
    protected String paymentTerminalSale = "Prodej";
    protected String paymentTerminalAmount = "Částka";
    protected String paymentTerminalAuthCode = "Autorizační kód";

    /**
     * Heading for the customer card section; like every label, it is replaced only when the JSON
     * supplies the customerCard key.
     */
    protected String customerCard = "ZÁKAZNICKÁ KARTA";

    /**
     * Package-private and null unless the JSON supplies a payments array; each entry pairs an id
     * with a display name used by getPaymentNameById.
     */
    List<LocalizationPaymentModel> payments = null;

    public String getTotal()
    {
        return total;
    }

    /**
     * Setters change only this object; nothing in this class writes a change back to the
     * localization resource.
     */
    public void setTotal(String total)
    {
        this.total = total;
    }

    public String getBill()
    {
        return bill;
    }

    public void setBill(String bill)
    {
        this.bill = bill;
    }

    public String getServedBy()
    {
        return servedBy;
    }

    public void setServedBy(String servedBy)
    {
        this.servedBy = servedBy;
    }

    public String getDiscount()
    {
        return discount;
    }

    public void setDiscount(String discount)
    {
        this.discount = discount;
    }

    public String getNote()
    {
        return note;
    }

    public void setNote(String note)
    {
        this.note = note;
    }

    /**
     * The JSON key for this label is "in", matching the field name.
     */
    public String getIn()
    {
        return in;
    }

    public void setIn(String in)
    {
        this.in = in;
    }

    public String getVatId()
    {
        return vatId;
    }

    public void setVatId(String vatId)
    {
        this.vatId = vatId;
    }

    public String getPrintedBy()
    {
        return printedBy;
    }

    public void setPrintedBy(String printedBy)
    {
        this.printedBy = printedBy;
    }

    public String getTaxRecapitulation()
    {
        return taxRecapitulation;
    }

    public void setTaxRecapitulation(String taxRecapitulation)
    {
        this.taxRecapitulation = taxRecapitulation;
    }

    public String getTaxRate()
    {
        return taxRate;
    }

    public void setTaxRate(String taxRate)
    {
        this.taxRate = taxRate;
    }

    public String getTaxBase()
    {
        return taxBase;
    }

    public void setTaxBase(String taxBase)
    {
        this.taxBase = taxBase;
    }

    public String getTax()
    {
        return tax;
    }

    public void setTax(String tax)
    {
        this.tax = tax;
    }

    public String getTaxSale()
    {
        return taxSale;
    }

    public void setTaxSale(String taxSale)
    {
        this.taxSale = taxSale;
    }

    public String getRounded()
    {
        return rounded;
    }

    public void setRounded(String rounded)
    {
        this.rounded = rounded;
    }

    public String getReceiptNumber()
    {
        return receiptNumber;
    }

    public void setReceiptNumber(String receiptNumber)
    {
        this.receiptNumber = receiptNumber;
    }

    public String getReturnAmount()
    {
        return returnAmount;
    }

    public void setReturnAmount(String returnAmount)
    {
        this.returnAmount = returnAmount;
    }

    public String getTipAmount()
    {
        return tipAmount;
    }

    public void setTipAmount(String tipAmount)
    {
        this.tipAmount = tipAmount;
    }

    public String getCheckBill()
    {
        return checkBill;
    }

    public void setCheckBill(String checkBill)
    {
        this.checkBill = checkBill;
    }

    public String getWalkIn()
    {
        return walkIn;
    }

    public void setWalkIn(String walkIn)
    {
        this.walkIn = walkIn;
    }

    /**
     * Scans payments in list order and returns the name of the first entry whose id matches, so
     * with duplicate ids the earliest entry wins. With no list or no match, the accepted label is
     * returned. Example: for payments with id 1 named Cash and id 2 named Card, id 2 gives Card,
     * while id 5 gives the accepted label.
     */
    public String getPaymentNameById(long id)
    {
        if (payments != null)
        {
            for (LocalizationPaymentModel model : payments)
            {
                if (model.getId() == id)
                {
                    // Returns the entry's name as stored, so a null name in the JSON yields null
                    // rather than the fallback.
                    return model.getName();
                }
            }
        }

        // The fallback goes through the getter, so it reflects any value set by setAccepted or
        // loaded from the JSON.
        return getAccepted();
    }

    public String getAccepted()
    {
        return accepted;
    }

    public void setAccepted(String accepted)
    {
        this.accepted = accepted;
    }

    public String getCustomerCard()
    {
        return customerCard;
    }

    public void setCustomerCard(String customerCard)
    {
        this.customerCard = customerCard;
    }

    /**
     * The terminal-slip accessors follow the same plain pattern; these labels have no lookup like
     * the payment names.
     */
    public String getPaymentTerminalHeader()
    {
        return paymentTerminalHeader;
    }

    public void setPaymentTerminalHeader(String paymentTerminalHeader)
    {
        this.paymentTerminalHeader = paymentTerminalHeader;
    }

    public String getPaymentTerminalTerminal()
    {
        return paymentTerminalTerminal;
    }

    public void setPaymentTerminalTerminal(String paymentTerminalTerminal)
    {
        this.paymentTerminalTerminal = paymentTerminalTerminal;
    }

    public String getPaymentTerminalAuthCode()
    {
        return paymentTerminalAuthCode;
    }

    public void setPaymentTerminalAuthCode(String paymentTerminalAuthCode)
    {
        this.paymentTerminalAuthCode = paymentTerminalAuthCode;
    }

    public String getPaymentTerminalAmount()
    {
        return paymentTerminalAmount;
    }

    public void setPaymentTerminalAmount(String paymentTerminalAmount)
    {
        this.paymentTerminalAmount = paymentTerminalAmount;
    }

    public String getPaymentTerminalSale()
    {
        return paymentTerminalSale;
    }

    public void setPaymentTerminalSale(String paymentTerminalSale)
    {
        this.paymentTerminalSale = paymentTerminalSale;
    }

    public String getPaymentTerminalAid()
    {
        return paymentTerminalAid;
    }

    public void setPaymentTerminalAid(String paymentTerminalAid)
    {
        this.paymentTerminalAid = paymentTerminalAid;
    }

    public String getPaymentTerminalCard()
    {
        return paymentTerminalCard;
    }

    public void setPaymentTerminalCard(String paymentTerminalCard)
    {
        this.paymentTerminalCard = paymentTerminalCard;
    }
}
