package cz.welrario.pos.dialog;

import android.content.Context;

import java.util.List;

import cz.welrario.pos.R;

/**
 * Shows the labels and hands back the item at the picked position, so labels and items must be
 * in the same order.
 */
public class ListDialog<T> extends CustomDialog {

    public interface OnItemSelected<T> {
        void onItemSelected(T item);
    }

    public ListDialog(Context context, List<T> items, List<String> labels, String title, OnItemSelected<T> callback) {
        super(context);
        materialDialog.title(title)
                .items(labels)
                .itemsCallback((dialog, view, which, text) -> callback.onItemSelected(items.get(which)))
                .neutralText(R.string.Back);
    }
}
