/*
 * Computes one order's money figures from stored rows: totals with order discount and coupons, the
 * VAT recap for each rate, rounding, change due in cash, payment state, and the prices of single
 * lines with modifiers and discounts. setUp stores two rates and an order with a discountable 21 %
 * line and a non-discountable 12 % line, and each test adds rows or settings to that order and
 * checks the derived numbers.
 */
package cz.welrario.pos.models;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

import cz.welrario.pos.AppTestRunner;

/** An order's totals, VAT recap, rounding and payment state, and the amounts of its lines. */
@RunWith(AppTestRunner.class)
public class OrderTotalsTest {
    private Taxes vat21;
    private Taxes vat12;
    private Orders order;

    @Before
    public void setUp() {
        vat21 = Rows.tax(1, 21);
        vat12 = Rows.tax(2, 12);
        order = Rows.order(2);
        // 2 × 50 of coffee at 21 %, discountable, plus 1 × 56 of wine at 12 %, not discountable,
        // makes 156.
        Rows.line(order, Rows.item(10, "Coffee", 50, vat21, true), 2, 50);
        Rows.line(order, Rows.item(11, "Wine", 56, vat12, false), 1, 56);
    }

    @Test
    public void discountReducesDiscountableLinesAndCouponsComeOffTheTotal() {
        assertEquals(156, order.getCostTotal(), 1e-9);
        // The order discount of 10 % applies only to the coffee: 100 → 90, giving 90 + 56 = 146.
        order.setDiscount(10);
        assertEquals(146, order.getCostTotal(), 1e-9);
        Coupons coupon = new Coupons();
        coupon.setOrder(order);
        coupon.setAmount(20);
        coupon.save();
        // The coupon comes off after the discount: 146 − 20 = 126. The total discount is therefore
        // 10 + 20 = 30 against 156 before any discount.
        assertEquals(126, order.getCostTotal(), 1e-9);
        assertEquals(156, order.getBeforeDiscount(), 1e-9);
        assertEquals(30, order.getDiscountTotal(), 1e-9);
        // the rates share the coupon in proportion, so their totals still add up to the order's
        assertEquals(126, order.getCostTotalByTax(vat21) + order.getCostTotalByTax(vat12), 0.01);
    }

    @Test
    public void vatRecapSplitsEachRateIntoBaseAndTax() {
        order.setDiscount(10);
        // At 21 %, the discounted 90 splits into 90 / 1.21 = 74.38 base and 15.62 tax. The wine's
        // 56 at 12 % splits into 50 and 6, and the tax total is 15.62 + 6 = 21.62.
        assertEquals(74.38, order.getZakladTotalByTax(vat21), 1e-9);
        assertEquals(15.62, order.getTaxTotalByTax(vat21), 1e-9);
        assertEquals(50, order.getZakladTotalByTax(vat12), 1e-9);
        assertEquals(6, order.getTaxTotalByTax(vat12), 1e-9);
        assertEquals(21.62, order.getTaxTotal(), 1e-9);
        // The coefficient is rate / (100 + rate), rounded to four places: 21 / 121 = 0.17355 →
        // 0.1736 and 12 / 112 = 0.10714 → 0.1071. A zero rate gives 0.
        assertEquals(0.1736, vat21.getCoeficient(), 1e-9);
        assertEquals(0.1071, vat12.getCoeficient(), 1e-9);
        assertEquals(0, Rows.tax(3, 0).getCoeficient(), 1e-9);
    }

    @Test
    public void roundedPriceAndCashChangeInCrownsAreWhole() {
        // A half-crown line makes the total 156.5, which rounds up to 157.
        Rows.line(order, null, 1, 0.5);
        assertEquals(156.5, order.getCostTotal(), 1e-9);
        assertEquals(157, order.getRoundedCost(), 1e-9);

        PaymentOptions cash = new PaymentOptions();
        cash.setCash_tender(true);
        order.setPayment_option(cash);
        order.setReturnfund(12.46);
        ExchangeRates czk = Rows.currency(203, 1);
        // Change comes out whole (12.46 → 12) only for a cash tender in currency code 203 at rate
        // 1. Another currency, or a payment that is not a cash tender, keeps 12.46.
        assertEquals(12, order.getReturnfund(czk), 1e-9);
        assertEquals(12.46, order.getReturnfund(Rows.currency(978, 25)), 1e-9);
        cash.setCash_tender(false);
        assertEquals(12.46, order.getReturnfund(czk), 1e-9);
    }

    @Test
    public void onlyPaymentsThatWereNotReversedPayTheOrder() {
        Rows.payment(order, 100, false);
        Rows.payment(order, 56, true);
        // The reversed 56 is not counted, so 100 of 156 is paid and 56 is still needed. The third
        // payment makes the order paid, and of the three payments only the two unreversed ones
        // count as successful.
        assertEquals(100, order.getTotalPayed(), 1e-9);
        assertEquals(56, order.getNeedAmountToPaid(), 1e-9);
        assertFalse(order.isPayed());
        Rows.payment(order, 56, false);
        assertTrue(order.isPayed());
        assertEquals(2, order.getSuccessPayments().size());
    }

    @Test
    public void lineAddsModifierPricesThenTakesItsDiscount() {
        ItemsInOrder line = Rows.line(order, Rows.item(12, "Burger", 100, vat21, true), 3, 100);
        modifier(line, "option", 20.0);
        modifier(line, "nooption", 5.0);
        modifier(line, "option", null);
        // The three modifiers raise the unit price of 100 to 115.
        assertEquals(115, line.getPrice(), 1e-9);
        // A fixed discount of 15 per unit takes the price from 115 to 100.
        line.setDiscount_in_amount(15);
        assertEquals(100, line.getPrice(), 1e-9);
        line.setDiscount(10);
        // With a percentage set, the price is 115 × 0.9 = 103.5, so the fixed 15 no longer
        // applies. For 3 units this gives 310.5, against 345 before discount and 90 per unit
        // without modifiers.
        assertEquals(103.5, line.getPrice(), 1e-9);
        assertEquals(310.5, line.getFinalPrice(), 1e-9);
        assertEquals(345, line.getFinalPriceBeforeDiscount(), 1e-9);
        assertEquals(90, line.getPriceWithoutModifier(true), 1e-9);
        // The tax on the sale is the final price times the 21 % coefficient.
        assertEquals(310.5 * 0.1736, line.getTaxSales(), 1e-9);

        ItemsInOrder notDiscountable = Rows.line(order, Rows.item(13, "Spirit", 80, vat21, false), 1, 80);
        notDiscountable.setDiscount(10);
        notDiscountable.setDiscount_in_amount(5);
        // A non-discountable item ignores both the percentage and the fixed discount.
        assertEquals(80, notDiscountable.getPrice(), 1e-9);

        line.setAmount(1.23456);
        line.setPrice(9.999);
        // The amount is kept to three decimals (1.23456 → 1.235), and the price without modifiers
        // is rounded to 10.
        assertEquals(1.235, line.getAmount(), 1e-9);
        assertEquals(10, line.getPriceWithoutModifier(false), 1e-9);
        assertEquals(30, Rows.line(order, null, 2, 30).getPricePerUnit(), 1e-9);
    }

    private static void modifier(ItemsInOrder line, String groupType, Double extraPrice) {
        ModifierGroup group = new ModifierGroup();
        group.type = groupType;
        group.save();
        Modifier modifier = new Modifier();
        modifier.modifier_group = group;
        // The name combines the group type with the extra price, so each modifier made here has a
        // distinct name.
        modifier.name = groupType + extraPrice;
        modifier.extra_price = extraPrice;
        modifier.save();
        ModifierItemOrder link = new ModifierItemOrder();
        link.setItemOrder(line);
        link.setModifier(modifier);
        link.save();
    }
}
