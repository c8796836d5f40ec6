/*
 * Discounts is an ActiveAndroid table row for one discount. It holds a cloud id, a name and
 * description, a numeric value, an active flag and optional schedule strings for a date range,
 * weekdays and a time of day. The static helpers query the table. getCurrentlyValidDiscount takes
 * the active rows and returns the first one whose isValidNow passes. isValidNow runs the active
 * flag, date-range, weekday and time-range checks in that order against one Calendar taken at the
 * start, and stops at the first check that fails. An empty or null schedule field counts as no
 * limit.
 */
package cz.welrario.pos.models;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

@Table(name = "Discounts")
public class Discounts extends Model implements NamedModel {

    /**
     * REPLACE on a duplicate cloud_id makes SQLite delete the existing row and insert the new one,
     * so findByCloudId sees at most one row per cloud id.
     */
    @Column(name = "cloud_id", unique = true, onUniqueConflict = Column.ConflictAction.REPLACE)
    private long cloud_id;

    @Column(name = "name")
    private String name;

    @Column(name = "description")
    private String description;

    @Column(name = "value")
    private double value;

    @Column(name = "is_active")
    private boolean is_active;

    /**
     * A comma-separated list of ISO weekday numbers, 1 for Monday through 7 for Sunday, such as
     * "1,2,3,4,5", as isValidDay compares them.
     */
    @Column(name = "schedule_days")
    private String schedule_days;

    /**
     * Time bounds are "HH:mm" strings, turned into minutes since midnight by parseTimeToMinutes.
     * Both bounds are inclusive.
     */
    @Column(name = "schedule_time_from")
    private String schedule_time_from;

    @Column(name = "schedule_time_to")
    private String schedule_time_to;

    /**
     * Date bounds use the "yyyy-MM-dd" pattern, and isWithinDateRange widens them to whole days.
     */
    @Column(name = "valid_from")
    private String valid_from;

    @Column(name = "valid_to")
    private String valid_to;

    @Column(name = "synced")
    private boolean synced = false;

    public long getCloud_id() { return cloud_id; }
    public void setCloud_id(long cloud_id) { this.cloud_id = cloud_id; }

    @Override
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }

    public String getDescription() { return description; }
    public void setDescription(String description) { this.description = description; }

    public double getValue() { return value; }
    public void setValue(double value) { this.value = value; }

    public boolean isIs_active() { return is_active; }
    public void setIs_active(boolean is_active) { this.is_active = is_active; }

    public String getSchedule_days() { return schedule_days; }
    public void setSchedule_days(String schedule_days) { this.schedule_days = schedule_days; }

    public String getSchedule_time_from() { return schedule_time_from; }
    public void setSchedule_time_from(String schedule_time_from) { this.schedule_time_from = schedule_time_from; }

    public String getSchedule_time_to() { return schedule_time_to; }
    public void setSchedule_time_to(String schedule_time_to) { this.schedule_time_to = schedule_time_to; }

    public String getValid_from() { return valid_from; }
    public void setValid_from(String valid_from) { this.valid_from = valid_from; }

    public String getValid_to() { return valid_to; }
    public void setValid_to(String valid_to) { this.valid_to = valid_to; }

    public boolean isSynced() { return synced; }
    public void setSynced(boolean synced) { this.synced = synced; }

    /**
     * The query filters on the stored flag only. The schedule is checked later, in isValidNow.
     */
    public static List<Discounts> getAllActive() {
        return new Select().from(Discounts.class).where("is_active = ?", true).execute();
    }

    public static List<Discounts> getAll() {
        return new Select().from(Discounts.class).execute();
    }

    /**
     * Returns the first row with this cloud id from executeSingle. The REPLACE constraint keeps it
     * to one row.
     */
    public static Discounts findByCloudId(long cloud_id) {
        return new Select().from(Discounts.class).where("cloud_id = ?", cloud_id).executeSingle();
    }

    /**
     * The query has no ORDER BY, so when several active discounts are valid at the same moment,
     * the one returned depends on the row order the database gives back. Returns null if none is
     * valid now.
     */
    public static Discounts getCurrentlyValidDiscount() {
        List<Discounts> activeDiscounts = getAllActive();
        for (Discounts discount : activeDiscounts) {
            if (discount.isValidNow()) {
                return discount;
            }
        }
        return null;
    }

    public boolean isValidNow() {
        // This repeats the filter already applied by getAllActive, so a discount fetched another
        // way is still rejected when it is inactive.
        if (!is_active) return false;

        // Taking a single snapshot means the date, day and time checks all judge the same instant,
        // even across midnight.
        Calendar now = Calendar.getInstance();

        if (!isWithinDateRange(now)) return false;
        if (!isValidDay(now)) return false;
        if (!isWithinTimeRange(now)) return false;

        return true;
    }

    private boolean isWithinDateRange(Calendar now) {
        // The pattern lets a date string parse as midnight of that day. The bounds are then set to
        // 00:00:00 for the start and 23:59:59 for the end, so both end days are included.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
        try {
            if (valid_from != null && !valid_from.isEmpty()) {
                Date validFromDate = sdf.parse(valid_from);
                Calendar calFrom = Calendar.getInstance();
                calFrom.setTime(validFromDate);
                calFrom.set(Calendar.HOUR_OF_DAY, 0);
                calFrom.set(Calendar.MINUTE, 0);
                calFrom.set(Calendar.SECOND, 0);
                if (now.before(calFrom)) return false;
            }

            if (valid_to != null && !valid_to.isEmpty()) {
                Date validToDate = sdf.parse(valid_to);
                Calendar calTo = Calendar.getInstance();
                calTo.setTime(validToDate);
                calTo.set(Calendar.HOUR_OF_DAY, 23);
                calTo.set(Calendar.MINUTE, 59);
                calTo.set(Calendar.SECOND, 59);
                if (now.after(calTo)) return false;
            }
        } catch (ParseException e) {
            // A bound that fails to parse makes the whole discount invalid, not unbounded.
            return false;
        }
        return true;
    }

    private boolean isValidDay(Calendar now) {
        // No day list means every day of the week is allowed.
        if (schedule_days == null || schedule_days.isEmpty()) return true;

        int dayOfWeek = now.get(Calendar.DAY_OF_WEEK);
        // Calendar counts Sunday as 1 and Saturday as 7. This maps Sunday (1) to 7, Monday (2) to
        // 1 and Saturday (7) to 6, matching the ISO numbers in schedule_days.
        int isoDay = (dayOfWeek == Calendar.SUNDAY) ? 7 : dayOfWeek - 1;

        String[] days = schedule_days.split(",");
        for (String d : days) {
            try {
                // Entries are trimmed, so "1, 3" works. A non-numeric entry is skipped instead of
                // failing the whole list.
                if (Integer.parseInt(d.trim()) == isoDay) return true;
            } catch (NumberFormatException ignored) {}
        }
        return false;
    }

    private boolean isWithinTimeRange(Calendar now) {
        if ((schedule_time_from == null || schedule_time_from.isEmpty())
                && (schedule_time_to == null || schedule_time_to.isEmpty())) {
            return true;
        }

        // For example, 17:30 gives 17*60+30 = 1050. Seconds are dropped, so the to bound covers
        // its whole minute.
        int currentMinutes = now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE);

        if (schedule_time_from != null && !schedule_time_from.isEmpty()) {
            int fromMinutes = parseTimeToMinutes(schedule_time_from);
            if (currentMinutes < fromMinutes) return false;
        }

        if (schedule_time_to != null && !schedule_time_to.isEmpty()) {
            int toMinutes = parseTimeToMinutes(schedule_time_to);
            // Because the from and to checks are made separately, a range that crosses midnight,
            // such as 22:00 to 02:00 (1320 to 120), never matches. For 08:00 to 17:30 (480 to
            // 1050), 17:30 passes and 17:31 fails.
            if (currentMinutes > toMinutes) return false;
        }

        return true;
    }

    /**
     * Reads hours and minutes from "H:mm" and ignores anything after a second colon, so "09:05"
     * and "9:05:30" both give 545. Any malformed value, such as no colon or non-digits, returns 0.
     * A bad from bound then acts as midnight, and a bad to bound lets only minute 0 pass.
     */
    private int parseTimeToMinutes(String time) {
        try {
            String[] parts = time.split(":");
            return Integer.parseInt(parts[0]) * 60 + Integer.parseInt(parts[1]);
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Loads every row into memory and deletes them one at a time through Model.delete(), so the
     * cost grows with the number of rows.
     */
    public static void deleteAll() {
        List<Discounts> all = getAll();
        for (Discounts d : all) {
            d.delete();
        }
    }
}
