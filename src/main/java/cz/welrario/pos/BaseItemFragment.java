package cz.welrario.pos;

import android.view.KeyEvent;

import androidx.fragment.app.Fragment;

import cz.welrario.pos.models.Items;

/**
 * Common base of the screens that sell or move items (cash desk and the two warehouse screens).
 * MainBackofficeActivity hands key events to the shown one. The defaults below serve the screens
 * that have no cart of items (only the cash desk overrides them).
 */
public abstract class BaseItemFragment extends Fragment {

    /**
     * Returns true when the key was consumed.
     */
    public abstract boolean dispatchKeyEvent(KeyEvent event);

    /**
     * Redraws the cart.
     */
    public abstract void initViewIII();

    public void initProductToOrder(Items item, double amount) {
    }

    /**
     * Returns true when the code was recognised.
     */
    public boolean barcodeCheck(String barcode, boolean notFoundDialog) {
        return false;
    }

    public void attachCustomer() {
    }
}
