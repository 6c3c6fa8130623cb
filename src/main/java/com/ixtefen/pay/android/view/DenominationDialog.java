/*
 * Shows a list of denominations in a popup and reports the picked denomination, or a cancel, to a
 * static listener. show builds a new ItemListDialog from the list, showAt builds its layout and
 * opens it at an anchor, and dismiss closes it and drops the reference. The static field refers to
 * the most recently shown dialog, so dismiss and showAt act on that one.
 */
package com.ixtefen.pay.android.view;

import com.soldanor.freefireadv.R;

import android.content.Context;
import android.view.View;

import com.ixtefen.pay.android.data.GGPayment.Denomination;
import com.ixtefen.pay.android.helper.AppUtils;

import java.util.List;

public class DenominationDialog {
    /**
     * Set by show and cleared by dismiss; showAt does nothing while it is null.
     */
    private static ItemListDialog dialog;
    public static DenominationListener listener;

    public static void dismiss(boolean withAnim) {
        if (dialog != null) {
            dialog.finish(withAnim);
            dialog = null;
        }
    }

    public static void show(Context context, final List<Denomination> denominations, String title) {

        // The dialog gets the application context, while the passed context is still used for
        // string lookups.
        dialog = new ItemListDialog(context.getApplicationContext());
        dialog.setTitle(String.format(AppUtils.getString2(context, R.string.pay_denomination_title), title));

        int index = 0;
        for (Denomination d : denominations) {
            DenominationEntry entry = new DenominationEntry();
            entry.iconUrl = d.getIconUrl();
            entry.title = d.getName();
            // Each row's tag is its position in the list, which onSelect maps back to the
            // denomination; a tap on the third row passes 2 and reports denominations.get(2).
            entry.data = index;
            entry.buttonText = d.getPrice();
            entry.extraData = d.getExtraData();

            // The bonus subtitle appears only for a positive bonus amount; zero or less leaves the
            // subtitle unset.
            if (d.getBonusAmount() > 0)
                entry.subtitle = context.getString(R.string.pay_bonus, "" + d.getBonusAmount());

            dialog.addEntry(entry);
            index++;
        }

        dialog.setListener(new ItemListDialog.SelectionListener() {

            @Override
            public void onDismiss() {
                if (listener != null) {
                    listener.onCancel();
                }
            }

            @Override
            public void onSelect(Object object) {
                Integer indexInt = (Integer) object;
                // An index past the end of the list is ignored instead of raising an exception.
                if (indexInt >= denominations.size()) {
                    return;
                }

                if (listener != null) {
                    listener.onSelect(denominations.get(indexInt));
                }
            }
        });

    }

    public static void setListener(DenominationListener listener) {
        DenominationDialog.listener = listener;
    }

    public static void showAt(View anchorView) {
        if(dialog == null) {
            return;
        }
        // The R.id.pay_list_footer view is hidden before the layout is rebuilt.
        dialog.setVisibility2(View.GONE);
        dialog.refresh();
        dialog.showAt(anchorView);
    }

    public interface DenominationListener {
        void onCancel();

        void onSelect(Denomination denomination);
    }
}
