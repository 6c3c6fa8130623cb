/*
 * Row view for a DenominationEntry: fills the denomination layout with an icon, a title with a
 * bonus line and a price, and routes a tap back to the owning ItemListDialog. ItemListDialog
 * creates it for DenominationEntry items and calls bind; other entry types use the base ItemView
 * binding.
 */
package com.ixtefen.pay.android.view;

import com.soldanor.freefireadv.R;

import android.content.Context;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixtefen.pay.android.helper.AppUtils;

public class DenominationItemView extends ItemView {
    public DenominationItemView(Context context, ItemListDialog dialog) {
        // R.layout.pay_denomination_item must contain every id that bindDenomination looks up.
        super(context, dialog, R.layout.pay_denomination_item);
    }

    private void bindDenomination(final DenominationEntry entry) {
        // itemView comes from inflation in the base constructor; binding is skipped when there is
        // no view.
        if (itemView == null) {
            return;
        }

        TextView titleView = (TextView) itemView.findViewById(R.id.pay_item_title);
        ImageView iconView = (ImageView) itemView.findViewById(R.id.pay_item_icon);
        TextView buttonView = (TextView) itemView.findViewById(R.id.pay_item_price);
        // Here the price text and the clickable area are separate views, a TextView and a
        // LinearLayout, unlike the base row where one Button does both.
        LinearLayout button = (LinearLayout) itemView.findViewById(R.id.pay_item_button);

        ImageView arrow = (ImageView) itemView.findViewById(R.id.pay_item_arrow);
        // The arrow in this layout is always hidden for denomination rows.
        arrow.setVisibility(View.GONE);

        bindIcon(entry, iconView);

        titleView.setText(entry.title);
        if (!android.text.TextUtils.isEmpty(entry.subtitle)) {
            // The subtitle goes on its own line under the title, coloured with R.color.pay_subtitle.
            String subtitleText = "\n" + entry.subtitle;
            SpannableString spannableString = new SpannableString(subtitleText);
            spannableString.setSpan(new ForegroundColorSpan(context.getResources().getColor(R.color.pay_subtitle)), 0, subtitleText.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            titleView.append(spannableString);
        }

        // With no button text the price view keeps whatever text the layout gives it, and that
        // text decides below which view takes the click.
        if (!AppUtils.isEmpty(entry.buttonText)) {
            buttonView.setText(entry.buttonText);
        }

        // Both views carry entry.data, which DenominationDialog sets to the row's index, so
        // whichever view is tapped reports the same value.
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

                        // The dialog closes without animation after every tap, even when nothing
                        // was reported because the tag or the listener was null.
                        dialog.finish(false);
                    }
                };

        // If the price view shows text only the button area reacts to taps; otherwise the whole
        // row does.
        if(!TextUtils.isEmpty(buttonView.getText())) {
            button.setOnClickListener(clickListener);
        } else {
            itemView.setOnClickListener(clickListener);
        }
    }

    @Override
    public void bind(ItemEntry item) {
        // Entries of any other type go to the base class binding.
        if (item instanceof DenominationEntry) {
            bindDenomination((DenominationEntry) item);
        } else {
            super.bind(item);
        }
    }
}
