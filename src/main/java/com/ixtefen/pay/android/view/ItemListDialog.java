/*
 * Holds the entries, title, footer visibility and selection listener for a list popup, and builds
 * the popup's view tree from them on demand. Callers add entries and set the title, listener and
 * footer visibility, then call refresh to build the layout and showAt to open a Popup over it;
 * finish closes that popup. Row views read the listener back through getListener, so taps and
 * dismissals both reach the one SelectionListener.
 */
package com.ixtefen.pay.android.view;

import com.soldanor.freefireadv.R;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixtefen.pay.android.helper.AppUtils;

import java.util.ArrayList;
import java.util.List;

public class ItemListDialog {
    /**
     * Context used to inflate both the list layout and every row view.
     */
    private final Context context2;
    private final List<ItemEntry> entries = new ArrayList<>();
    private SelectionListener listener;

    private String title = "";
    /**
     * Applied to the footer only when buildLayout runs, so setVisibility2 must come before refresh
     * to take effect.
     */
    private int visibility = View.VISIBLE;
    /**
     * Created by showAt; finish does nothing before that.
     */
    private Popup popup;

    /**
     * Root of the inflated list, assigned only in buildLayout; showAt wraps it in the popup, so
     * refresh must run before showAt.
     */
    private ViewGroup container;

    public ItemListDialog(Context context) {
        this.context2 = context;
    }

    static SelectionListener peekListener(ItemListDialog dialog) {
        return dialog.getListener();
    }

    private void buildLayout() {
        // Inflating with a root attaches the layout to this new LinearLayout and returns that
        // root, so container is the wrapper rather than the layout's own top view.
        ViewGroup inflateRoot = new LinearLayout(context2);
        container = (ViewGroup) LayoutInflater.from(context2).inflate(R.layout.pay_item_list, inflateRoot);

        ViewGroup dialogContainer = (LinearLayout) container.findViewById(R.id.pay_list_items);
        TextView titleView = (TextView) container.findViewById(R.id.pay_list_title);
        titleView.setVisibility(AppUtils.isEmpty(title) ? View.GONE : View.VISIBLE);
        titleView.setText(title);

        container.findViewById(R.id.pay_list_footer)
                .setVisibility(visibility);

        // Each call builds a new set of row views from the current entries; rows are not reused.
        for (ItemEntry entry : entries) {
            ItemView view;
            // DenominationEntry rows get the denomination layout; every other entry uses the
            // default row.
            if (entry instanceof DenominationEntry) {
                view = new DenominationItemView(context2, this);
            } else {
                view = new ItemView(context2, this);
            }

            view.bind(entry);

            dialogContainer.addView(view.getView());
        }
    }


    public void addEntry(ItemEntry entry) {
        entries.add(entry);
    }

    /**
     * addItem sets a resource icon, while addImageItem below sets iconUrl; ItemView.bindIcon picks
     * between them by whether iconUrl is empty.
     */
    public void addItem(String title, int iconId, String buttonText, String subtitle, Object data) {
        ItemEntry entry = new ItemEntry();
        entry.iconResId = iconId;
        entry.title = title;
        entry.data = data;
        entry.buttonText = buttonText;
        entry.subtitle = subtitle;
        entries.add(entry);
    }

    public void addImageItem(String title, String imageUrl, String buttonText, String subtitle, Object data) {
        ItemEntry entry = new ItemEntry();
        entry.iconUrl = imageUrl;
        entry.title = title;
        entry.data = data;
        entry.buttonText = buttonText;
        entry.subtitle = subtitle;
        entries.add(entry);
    }

    public void refresh() {
        buildLayout();
    }

    public void finish(boolean animated) {
        if (popup != null) {
            // Row taps call finish(false), so a tap closes the popup at once; animated closing is
            // left to callers.
            if (animated) {
                popup.dismiss();
            } else {
                popup.dismissWithoutAnimation();
            }
        }
    }

    public SelectionListener getListener() {
        return listener;
    }

    public void setListener(SelectionListener listener) {
        this.listener = listener;
    }

    public void setVisibility2(int visibility) {
        this.visibility = visibility;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void showAt(View parent) {
        popup = new Popup(container, false, false);
        popup.setDismissListener(new Popup.DismissListener() {

            @Override
            public void onDismiss() {
                // Popup dismissal is forwarded to onDismiss of the listener that is set at the
                // moment of dismissal.
                ItemListDialog.peekListener(ItemListDialog.this)
                        .onDismiss();
            }
        });

        popup.showAt(parent);
    }

    public interface SelectionListener {
        void onDismiss();

        void onSelect(Object data);
    }
}
