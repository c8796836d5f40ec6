package cz.welrario.pos.loyalty.model;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;

import cz.welrario.pos.models.Customers;
import cz.welrario.pos.models.Items;
import cz.welrario.pos.models.ItemsInOrder;
import cz.welrario.pos.models.Orders;

/**
 * A customer's card in a loyalty program, found by its code (uniq). It holds the stamps not yet
 * turned into rewards and the rewards (free items) not yet used.
 */
@Table(name = "LoyaltyCards")
public class LoyaltyProgramCard extends Model {

    @Column(name = "uniq")
    protected String uniq;

    @Column(name = "customer_id")
    protected Customers customer;

    @Column(name = "loyalty_program")
    protected LoyaltyProgram loyalty_program;

    @Column(name = "stamps")
    protected int stamps;

    @Column(name = "rewards")
    protected int rewards;

    /**
     * Order discount in percent that the card gives.
     */
    @Column(name = "discount")
    protected double discount;

    // The card after an order, computed by checkStamps.
    private int tempStamps;
    private int tempRewards;
    private int addedStamps;
    private int usedRewards;

    public String getUniq() {
        return uniq;
    }

    public Customers getCustomer() {
        return customer;
    }

    public LoyaltyProgram getLoyaltyProgram() {
        return loyalty_program;
    }

    public int getStamps() {
        return stamps;
    }

    public int getRewards() {
        return rewards;
    }

    public double getDiscount() {
        return discount;
    }

    /**
     * Computes what the order does to the card, as the cash desk counts it: undiscounted lines of
     * program items add amount x item stamps, each full number_of_stamps becomes a reward, and the
     * reward lines of the order use rewards. Example: 7 stamps, 1 reward, 5 per reward, an order
     * adding 4 stamps with 1 reward line gives 1 stamp and 1 reward.
     */
    public void checkStamps(Orders order) {
        usedRewards = 0;
        for (LoyaltyCardItemOrder reward : new Select("l.*").from(LoyaltyCardItemOrder.class).as("l")
                .join(ItemsInOrder.class).as("iio").on("iio.id=l.itemsInOrder")
                .where("l.loyaltyCard = ?", getId())
                .where("iio.orders = ?", order.getId()).execute()) {
            usedRewards += reward.getStamps();
        }
        double added = 0;
        if (loyalty_program != null) {
            for (ItemsInOrder line : new Select("iio.*").from(ItemsInOrder.class).as("iio")
                    .join(Items.class).as("i").on("i.id=iio.item")
                    .where("iio.orders = ?", order.getId())
                    .where("iio.discount = ?", 0)
                    .where("iio.discount_in_amount = ?", 0)
                    .where("i.cloud_id IN (" + loyalty_program.getProgramItemIds() + ")").execute()) {
                added += line.getAmount() * loyalty_program.getProgramItemByItem(line.getItem()).getStamps();
            }
        }
        addedStamps = (int) Math.floor(added);
        int total = stamps + addedStamps;
        int perReward = loyalty_program != null ? loyalty_program.getNumberOfStamps() : 0;
        int earned = perReward > 0 ? total / perReward : 0;
        tempStamps = total - earned * perReward;
        tempRewards = rewards + earned - usedRewards;
    }

    public int getTempStamps() {
        return tempStamps;
    }

    public int getTempRewards() {
        return tempRewards;
    }

    public int getAddedStamps() {
        return addedStamps;
    }

    public int getUsedRewards() {
        return usedRewards;
    }
}
