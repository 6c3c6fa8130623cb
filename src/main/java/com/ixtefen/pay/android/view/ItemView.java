/*
 * Default row of an ItemListDialog: inflates a row layout, shows an icon, a title with an inline
 * subtitle and a button, and hands the row's data tag to the dialog's listener on tap. Subclasses
 * such as DenominationItemView reuse the inflation, the fields and bindIcon with their own layout
 * and binding.
 */
package com.ixtefen.pay.android.view;

import com.soldanor.freefireadv.R;

import android.content.Context;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalsabex.sdk.helper.ImageLoader;
import com.ixtefen.pay.android.helper.AppUtils;

public class ItemView {
    /**
     * Inflated with no parent, so the layout root's layout_ attributes are not applied;
     * ItemListDialog adds the view to its list container afterwards.
     */
    protected View itemView;
    /**
     * Set in inflate2 and used for colour lookups in bind.
     */
    protected Context context;
    protected ItemListDialog dialog;

    /**
     * Uses the default row layout R.layout.pay_item.
     */
    public ItemView(Context context, ItemListDialog dialog) {
        this.dialog = dialog;
        inflate2(context, R.layout.pay_item);
    }

    /**
     * Lets subclasses supply their own row layout, which must hold the ids their bind looks up.
     */
    public ItemView(Context context, ItemListDialog dialog, int resource) {
        this.dialog = dialog;
        inflate2(context, resource);
    }

    public View getView() {
        return itemView;
    }

    /**
     * Records the context before inflating, so both constructors leave context and itemView set.
     */
    protected void inflate2(Context context, int resource) {
        this.context = context;
        this.itemView = LayoutInflater.from(context)
                .inflate(resource, null);
    }

    protected void bindIcon(ItemEntry entry, ImageView iconView) {
        if (AppUtils.isEmpty(entry.iconUrl)) {
            // A null or empty iconUrl falls back to iconResId. Otherwise the image is loaded from
            // the URL, with R.drawable.pay_icon_placeholder shown meanwhile.
            iconView.setImageResource(entry.iconResId);
        } else {
            ImageLoader.load(entry.iconUrl)
                    .placeholder(R.drawable.pay_icon_placeholder)
                    .into(iconView);
        }
    }

    public void bind(final ItemEntry entry) {
        if (itemView == null) {
            return;
        }

        TextView titleView = (TextView) itemView.findViewById(R.id.pay_item_title);
        ImageView iconView = (ImageView) itemView.findViewById(R.id.pay_item_icon);
        // In the default layout one Button both shows the text and takes the click.
        Button button = (Button) itemView.findViewById(R.id.pay_item_button);

        bindIcon(entry, iconView);

        titleView.setText(entry.title);
        if (!TextUtils.isEmpty(entry.subtitle)) {
            // The subtitle follows the title on the same line after two spaces, coloured with
            // R.color.pay_subtitle.
            String subtitleText = "  " + entry.subtitle;
            SpannableString spannableString = new SpannableString(subtitleText);
            spannableString.setSpan(new ForegroundColorSpan(context.getResources().getColor(R.color.pay_subtitle)), 0, subtitleText.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            titleView.append(spannableString);
        }

        if (!AppUtils.isEmpty(entry.buttonText)) {
            button.setText(entry.buttonText);
        }

        // The row and the button carry the same entry.data, for example the map key from
        // PaymentMethodDialog, so either one reports the same value.
        itemView.setTag(entry.data);

        button.setTag(entry.data);

        View.OnClickListener clickListener =
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (v.getTag() != null
                                && dialog.getListener() != null) {
                            dialog.getListener().onSelect(v.getTag());
                        }

                        // After every tap the dialog closes without animation, even if nothing was
                        // reported.
                        dialog.finish(false);
                    }
                };

        // A button with text takes the click; a blank button makes the whole row clickable
        // instead. The text checked here may come from the layout when entry.buttonText is empty.
        if(!TextUtils.isEmpty(button.getText())) {
            button.setOnClickListener(clickListener);
        } else {
            itemView.setOnClickListener(clickListener);
        }
    }
}
