/*
 * Gives ActiveAndroid its database configuration: the library's ContentProvider base calls
 * getConfiguration, which builds a Configuration from the provider's context and an explicit list
 * of model classes. The provider holds no state and no other logic. The list of model classes
 * handed to the builder is the only thing it customises.
 */
package cz.welrario.pos.content;

import com.activeandroid.Configuration;
import com.activeandroid.content.ContentProvider;

import cz.welrario.pos.elements.models.Deposit;
import cz.welrario.pos.elements.models.DepositElement;
import cz.welrario.pos.elements.models.Element;
import cz.welrario.pos.elements.models.ElementCategory;
import cz.welrario.pos.loyalty.model.LoyaltyCardItemOrder;
import cz.welrario.pos.loyalty.model.LoyaltyCardOrder;
import cz.welrario.pos.loyalty.model.LoyaltyProgram;
import cz.welrario.pos.loyalty.model.LoyaltyProgramCard;
import cz.welrario.pos.loyalty.model.LoyaltyProgramItem;
import cz.welrario.pos.models.Buttons;
import cz.welrario.pos.models.Coupons;
import cz.welrario.pos.models.CustomerDisplay;
import cz.welrario.pos.models.Customers;
import cz.welrario.pos.models.Discounts;
import cz.welrario.pos.models.EmployeeAuthorization;
import cz.welrario.pos.models.Employees;
import cz.welrario.pos.models.ExchangeRates;
import cz.welrario.pos.models.FloorPlans;
import cz.welrario.pos.models.FloorSections;
import cz.welrario.pos.models.ItemDependent;
import cz.welrario.pos.models.Items;
import cz.welrario.pos.models.ItemsInOrder;
import cz.welrario.pos.models.Modifier;
import cz.welrario.pos.models.ModifierGroup;
import cz.welrario.pos.models.ModifierItemOrder;
import cz.welrario.pos.models.Orders;
import cz.welrario.pos.models.PaymentOptions;
import cz.welrario.pos.models.PaymentsInOrders;
import cz.welrario.pos.models.PosEvent;
import cz.welrario.pos.models.Printers;
import cz.welrario.pos.models.Shifts;
import cz.welrario.pos.models.TableCategories;
import cz.welrario.pos.models.Tables;
import cz.welrario.pos.models.Tabs;
import cz.welrario.pos.models.Taxes;
import cz.welrario.pos.models.TransportOptions;
import cz.welrario.pos.models.Version;

public class DatabaseContentProvider extends ContentProvider {
    @Override
    protected Configuration getConfiguration() {
        // Built from the provider's own context rather than from an activity, so the configuration
        // does not depend on any screen's lifecycle.
        final Configuration.Builder builder = new Configuration.Builder(getContext());
        // Each addModelClass call registers one model, and 37 are added in all. They cover
        // modifiers, loyalty programs and cards, customers, staff, items, orders and payments,
        // printers, shifts, tables and floor plans, taxes, versions and events. A model class left
        // out of this list is not part of the Configuration that create() returns.
        builder.addModelClass(ModifierGroup.class);
        builder.addModelClass(Modifier.class);
        builder.addModelClass(ModifierItemOrder.class);
        builder.addModelClass(Buttons.class);
        builder.addModelClass(Coupons.class);
        builder.addModelClass(LoyaltyProgram.class);
        builder.addModelClass(LoyaltyProgramCard.class);
        builder.addModelClass(LoyaltyProgramItem.class);
        builder.addModelClass(LoyaltyCardOrder.class);
        builder.addModelClass(LoyaltyCardItemOrder.class);
        builder.addModelClass(CustomerDisplay.class);
        builder.addModelClass(Customers.class);
        builder.addModelClass(Discounts.class);
        builder.addModelClass(Employees.class);
        builder.addModelClass(ExchangeRates.class);
        builder.addModelClass(ElementCategory.class);
        builder.addModelClass(Element.class);
        builder.addModelClass(Deposit.class);
        builder.addModelClass(DepositElement.class);
        builder.addModelClass(Items.class);
        builder.addModelClass(ItemsInOrder.class);
        builder.addModelClass(PaymentsInOrders.class);
        builder.addModelClass(Orders.class);
        builder.addModelClass(PaymentOptions.class);
        builder.addModelClass(TransportOptions.class);
        builder.addModelClass(Printers.class);
        builder.addModelClass(Shifts.class);
        builder.addModelClass(TableCategories.class);
        builder.addModelClass(Tables.class);
        builder.addModelClass(FloorPlans.class);
        builder.addModelClass(FloorSections.class);
        builder.addModelClass(Tabs.class);
        builder.addModelClass(Taxes.class);
        builder.addModelClass(Version.class);
        builder.addModelClass(ItemDependent.class);
        builder.addModelClass(EmployeeAuthorization.class);
        builder.addModelClass(PosEvent.class);
        // create() turns the collected settings into the Configuration handed back to the base
        // class. The builder is not kept after this.
        return builder.create();
    }
}
