/*
 * Checks whether automatic discounts count as valid at the current time, given their date range,
 * ISO week days and hours, and how new orders take or drop them. Discounts are built by a helper
 * with a distinct cloud id and a value of 10. Dates are relative to today, so the test runs on any
 * day.
 */
package cz.welrario.pos.models;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import cz.welrario.pos.AppTestRunner;

/** Automatic discounts: valid within their dates, week days and hours, applied to new orders. */
@RunWith(AppTestRunner.class)
public class DiscountsTest {
    /**
     * Incremented for each discount built, so the cloud ids of one test run 1, 2, 3 and so on.
     */
    private long cloudId;

    @Test
    public void aDiscountIsValidOnlyWithinItsDatesDaysAndHours() {
        Calendar now = Calendar.getInstance();
        // Turns Calendar's Sunday = 1 numbering into ISO: Sunday (1) becomes (1 + 5) % 7 + 1 = 7,
        // and Monday (2) becomes 1.
        int isoDay = (now.get(Calendar.DAY_OF_WEEK) + 5) % 7 + 1;
        // A one-hour window in the other half of the day, 18:00–18:59 or 01:00–01:59, which never
        // contains the current time.
        String otherHalfOfDay = now.get(Calendar.HOUR_OF_DAY) < 12 ? "18:00" : "01:00";

        assertTrue(discount(null, null, null, null, null).isValidNow());
        assertTrue(discount(day(0), day(0), null, null, null).isValidNow());
        assertFalse(discount(day(1), null, null, null, null).isValidNow());
        assertFalse(discount(null, day(-1), null, null, null).isValidNow());
        assertFalse(discount("not a date", null, null, null, null).isValidNow());
        // isoDay % 7 + 1 is tomorrow (for Sunday, 7 % 7 + 1 = 1), so the list holds today and
        // tomorrow.
        assertTrue(discount(null, null, (isoDay % 7 + 1) + ", " + isoDay, null, null).isValidNow());
        assertFalse(discount(null, null, String.valueOf(isoDay % 7 + 1), null, null).isValidNow());
        assertTrue(discount(null, null, null, "00:00", "23:59").isValidNow());
        assertFalse(discount(null, null, null, otherHalfOfDay, otherHalfOfDay.replace(":00", ":59")).isValidNow());
        Discounts inactive = discount(null, null, null, null, null);
        inactive.setIs_active(false);
        assertFalse(inactive.isValidNow());
    }

    @Test
    public void aNewOrderTakesTheValidDiscountButKeepsAManualOne() {
        // An expired discount is saved too, so the order has to skip it.
        discount(null, day(-1), null, null, null).save();
        Discounts happyHour = discount(day(0), null, null, null, null);
        happyHour.setName("Happy hour");
        happyHour.setValue(15);
        happyHour.save();

        Orders order = new Orders(RuntimeEnvironment.getApplication(), Rows.base());
        assertEquals(15, order.getDiscount(), 1e-9);
        assertEquals(Long.valueOf(happyHour.getCloud_id()), order.getDiscount_id());
        assertEquals("Happy hour", order.getDiscount_reason());

        order.clearAutomaticDiscount();
        order.setDiscount(5);
        // A manual discount set after the automatic one was cleared survives the check.
        order.checkAndApplyAutomaticDiscount();
        assertEquals(5, order.getDiscount(), 1e-9);

        happyHour.setValid_to(day(-1));
        happyHour.save();
        // Once happy hour has expired, applying again clears both the value and the discount id.
        order.applyAutomaticDiscount();
        assertEquals(0, order.getDiscount(), 1e-9);
        assertNull(order.getDiscount_id());
    }

    private Discounts discount(String from, String to, String days, String timeFrom, String timeTo) {
        Discounts d = new Discounts();
        d.setCloud_id(++cloudId);
        d.setIs_active(true);
        d.setValue(10);
        d.setValid_from(from);
        d.setValid_to(to);
        d.setSchedule_days(days);
        d.setSchedule_time_from(timeFrom);
        d.setSchedule_time_to(timeTo);
        return d;
    }

    private static String day(int offset) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DATE, offset);
        // Dates use the yyyy-MM-dd form, shifted by offset days from today.
        return new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(c.getTime());
    }
}
