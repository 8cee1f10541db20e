/*
 * Turns a list of ArticleLoadCallback sections into list rows, with an extra "All" row placed
 * ahead of the sections that totals their capped title counts. The constructor stores itself in
 * the static ArticleLoadCallback.adapter, and getView reads that field's context for its Picasso
 * loads, so an adapter must be constructed before its rows are bound. Rows reuse inflated views
 * through a ViewHolder kept in the view tag. Each section row shows a name, a title count, a
 * thumbnail and a palette colour picked by position.
 */
package com.nordezo.frontpageslib;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nordezo.lasportadas.R;
import com.squareup.picasso.Picasso;

import java.util.List;

public class ArticleListAdapter extends ArrayAdapter<ArticleLoadCallback> {
    private final Context context;
    List<ArticleLoadCallback> sections;
    /**
     * Opaque ARGB palette; the All row always uses entry 0, and section rows wrap around by
     * position, so position 18 also lands on entry 0.
     */
    int[] colors = {
            0xFF16A085, 0xFF2ECC71, 0xFF27AE60, 0xFF3498DB, 0xFF2980B9, 0xFF9B59B6, 0xFF8E44AD, 0xFF34495E, 0xFF2C3E50, 0xFFF1C40F, 0xFFF39C12, 0xFFE67E22, 0xFFD35400, 0xFFE74C3C, 0xFFC0392B, 0xFFBDC3C7, 0xFF95A5A6, 0xFF7F8C8D
    };

    public ArticleListAdapter(Context context, List<ArticleLoadCallback> sections) {
        super(context, R.layout.rssitem, sections);

        this.context = context;
        this.sections = sections;
        // Static back-reference: the most recently constructed adapter replaces any earlier one,
        // and every Picasso call in getView uses its context.
        ArticleLoadCallback.adapter = this;
    }

    @Override
    public int getCount() {
        // One more than the section count, for the All row; a null list gives zero rows, so the
        // All row disappears too.
        return (sections != null) ? sections.size() + 1 : 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View rowView = convertView;

        if (rowView == null) {
            LayoutInflater inflater = LayoutInflater.from(context);
            rowView = inflater.inflate(R.layout.rssitem, null);
            // configure view holder
            ViewHolder viewHolder = new ViewHolder();

            viewHolder.label = rowView.findViewById(R.id.label);
            viewHolder.labelCount = rowView.findViewById(R.id.labelCount);
            viewHolder.icon = rowView.findViewById(R.id.icon);
            viewHolder.overlay = rowView.findViewById(R.id.overlay);
            viewHolder.rightPanel = rowView.findViewById(R.id.rightthing);
            rowView.setTag(viewHolder);
        }

        // fill data
        ViewHolder holder = (ViewHolder) rowView.getTag();
        // Looked up on every bind rather than cached in the holder, because its visibility changes
        // from row to row.
        RelativeLayout rowLayout = rowView.findViewById(R.id.rLayout);

        if (position == 0) {
            // "All" tab
            int count = 0;
            for (ArticleLoadCallback section : sections) {
                // Each section adds at most 100, so sections with 150 and 40 titles give an All
                // count of 140.
                count += Math.min(section.titles.size(), 100);
            }
            holder.label.setText(context.getResources().getString(R.string.all));
            holder.labelCount.setText(Integer.toString(count));
            holder.overlay.setBackgroundColor(colors[0]);
            holder.rightPanel.setBackgroundColor(colors[0]);
            // Cleared explicitly because a recycled view may still carry the tinted background of
            // a section row.
            rowView.setBackgroundColor(0x00FFFFFF);
        } else {
            // Rows are shifted by one because position 0 is the All row.
            ArticleLoadCallback section = sections.get(position - 1);
            // An empty section hides its layout but keeps its row; the visibility reset at the end
            // of getView makes the layout show again when the view is recycled for a non-empty
            // row.
            if (section.titles.size() == 0) {
                rowLayout.setVisibility(View.GONE);
                return rowView;
            }
            holder.label.setText(section.feedName);
            holder.labelCount.setText(Integer.toString(section.titles.size()));

            Uri image = null;
            Uri logo = null;
            // The blog logo is only a fallback: it is loaded when the section has no usable first
            // image.
            if (section.blogImage != null && section.blogImage.length() > 0) {
                logo = Uri.parse(section.blogImage);
            }
            if (section.images.size() > 0) {
                String imageUrl = section.images.get(0);
                if (imageUrl != null) image = Uri.parse(imageUrl);
            }

            // A first image is cropped to fill 80x80, while a logo is fitted inside 80x80 so the
            // whole logo stays visible.
            if (image != null && image.toString().length() > 0) {
                Picasso.with(ArticleLoadCallback.adapter.context)
                        .load(image)
                        .resize(80, 80)
                        .centerCrop()
                        .noFade()
                        .into(holder.icon);
            } else if (logo != null) {
                Picasso.with(ArticleLoadCallback.adapter.context)
                        .load(logo)
                        .resize(80, 80)
                        .centerInside()
                        .noFade()
                        .into(holder.icon);
            } else {
                // Cancelling first stops a load still pending for this recycled ImageView from
                // painting over the white placeholder later.
                Picasso.with(ArticleLoadCallback.adapter.context).cancelRequest(holder.icon);
                holder.icon.setImageDrawable(new ColorDrawable(Color.WHITE));
            }

            // The background adds 0x20000000 to the opaque colour, so the alpha byte wraps from
            // 0xFF to 0x1F; for example, 0xFF9B59B6 becomes 0x1F9B59B6, a faint tint.
            int color = colors[position % colors.length];
            holder.overlay.setBackgroundColor(color);
            holder.rightPanel.setBackgroundColor(color);

            // row background: the row colour with its alpha byte shifted
            rowView.setBackgroundColor(color + 0x20000000);
        }
        // Restores the layout that an earlier bind of this recycled view may have set to GONE for
        // an empty section.
        rowLayout.setVisibility(View.VISIBLE);
        return rowView;
    }

    static class ViewHolder {
        public TextView label;
        public TextView labelCount;
        public ImageView icon;
        public LinearLayout overlay;
        public LinearLayout rightPanel;
    }
}
