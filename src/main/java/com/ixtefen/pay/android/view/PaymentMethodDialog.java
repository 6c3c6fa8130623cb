/*
 * Lists payment handlers in a popup, one row per map entry, and reports the chosen handler, or a
 * cancel, to a static listener. show closes any earlier dialog and builds a new static
 * ItemListDialog from the map, showAt builds its layout and opens it at an anchor, and dismiss
 * closes it. Rows follow the HashMap's iteration order, which is not the order entries were put
 * in.
 */
package com.ixtefen.pay.android.view;

import com.soldanor.freefireadv.R;

import android.app.Activity;
import android.view.View;

import com.ixtefen.pay.android.PaymentHandler;
import com.ixtefen.pay.android.helper.AppUtils;

import java.util.HashMap;
import java.util.Map;

public class PaymentMethodDialog {

    /**
     * Kept between calls so dismiss and showAt reach the dialog that show created last; dismiss
     * closes it but keeps the reference.
     */
    private static ItemListDialog dialog;
    public static PaymentMethodListener listener;

    public static void dismiss(boolean withAnim) {
        if (dialog == null)
            return;

        dialog.finish(withAnim);
    }

    static public void show(final Activity context, final HashMap<String, PaymentHandler> payments) {
        if (dialog != null) {
            dialog.finish(false);
        }

        // The activity itself is the dialog's context here, unlike DenominationDialog, which
        // passes the application context.
        dialog = new ItemListDialog(context);
        dialog.setTitle(AppUtils.getString2(context, R.string.pay_method_title));

        for (Map.Entry<String, PaymentHandler> entry : payments.entrySet()) {
            // The map key becomes the row's data tag and is used in onSelect to look the handler
            // up again.
            String id = entry.getKey();
            PaymentHandler info = entry.getValue();

            String icon = info.getIconUrl();
            int property = info.getChannelInfo().getPropertyFlags();
            String propertyString;

            // Bits are tested in the order 0x1, 0x2, 0x4, and only the first set bit picks the
            // subtitle. For example, flags 0x6 show R.string.pay_channel_tag_popular.
            if ((property & 0x1) == 0x1) {
                propertyString = AppUtils.getString2(context, R.string.pay_channel_tag_recommended);
            } else if ((property & 0x2) == 0x2) {
                propertyString = AppUtils.getString2(context, R.string.pay_channel_tag_popular);
            } else if ((property & 0x4) == 0x4) {
                propertyString = AppUtils.getString2(context, R.string.pay_channel_tag_new);
            } else {
                propertyString = "";
            }

            // A non-empty icon URL gives an image row; otherwise the handler's icon resource id is
            // used.
            if (!AppUtils.isEmpty(icon)) {
                dialog.addImageItem(info.getDisplayName(context)
                        , info.getIconUrl()
                        , AppUtils.getString2(context, R.string.pay_select)
                        , propertyString
                        , id);
            } else {
                dialog.addItem(info.getDisplayName(context)
                        , info.getIconResId()
                        , AppUtils.getString2(context, R.string.pay_select)
                        , propertyString
                        , id);
            }
        }

        dialog.setListener(new ItemListDialog.SelectionListener() {

            @Override
            public void onDismiss() {
                listener.onCancel();
            }

            @Override
            public void onSelect(Object object) {
                // Rows built here carry the map key string as their tag, so the cast holds and
                // payments.get returns that row's handler.
                String id = (String) object;
                if (id != null && listener != null) {
                    listener.onSelect(payments.get(id));
                }
            }
        });

    }

    public static void setListener(PaymentMethodListener listener) {
        PaymentMethodDialog.listener = listener;
    }

    public static void showAt(View anchorView) {
        // The footer is always hidden for this list, and each call rebuilds the layout from the
        // current entries before opening a new popup.
        dialog.setVisibility2(View.GONE);
        dialog.refresh();
        dialog.showAt(anchorView);
    }

    public interface PaymentMethodListener {
        void onCancel();

        void onSelect(PaymentHandler session);
    }
}
