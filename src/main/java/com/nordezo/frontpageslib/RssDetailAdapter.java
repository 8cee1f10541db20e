/*
 * Binds the article rows of one feed: each row position goes through the indices list to an entry
 * in the parallel lists labels, timestamps, urls, subtitles and fallbackUrls. The constructor sets
 * only labels, yet getView reads indices, timestamps, urls, defaultSubtitle and useSubtitles
 * without null checks, so the caller must fill them before any row is bound. A row shows the
 * title, a relative publish time, a subtitle and a thumbnail loaded through Picasso. The first
 * letter of the subtitle shows until the image arrives. Rows alternate white and light grey and
 * take their side-panel colour from a palette by position.
 */
package com.nordezo.frontpageslib;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nordezo.lasportadas.R;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Transformation;

import java.util.List;

public class RssDetailAdapter extends ArrayAdapter<String> {
    private final Context context;
    List<String> labels;
    /**
     * Maps a row position to an entry index; because getCount uses labels.size(), this list needs
     * at least that many entries.
     */
    List<Integer> indices;
    /**
     * Millisecond timestamps; a value of zero or less shows no publish time.
     */
    List<Long> timestamps;
    List<String> urls;
    List<String> subtitles;
    /**
     * Read only when both the item's own URL and defaultUrl are empty, and only if it is long
     * enough for the mapped index.
     */
    List<String> fallbackUrls;
    String defaultUrl;
    String defaultSubtitle;
    /**
     * Unboxed in getView, so it must be set to a non-null value before binding.
     */
    Boolean useSubtitles;
    Typeface typeface;
    int[] colors = {
            0xFF16A085, 0xFF2ECC71, 0xFF27AE60, 0xFF3498DB, 0xFF2980B9, 0xFF9B59B6, 0xFF8E44AD, 0xFF34495E, 0xFF2C3E50, 0xFFF1C40F, 0xFFF39C12, 0xFFE67E22, 0xFFD35400, 0xFFE74C3C, 0xFFC0392B, 0xFFBDC3C7, 0xFF95A5A6, 0xFF7F8C8D
    };

    public RssDetailAdapter(Context context, List<String> labels) {
        super(context, R.layout.rssdetailitem, labels);

        this.context = context;
        this.labels = labels;
        // The font is loaded once per adapter and applied to the letter placeholder of every row.
        this.typeface = Typeface.createFromAsset(context.getAssets(), "fonts/SFPixelate-Bold.ttf");
    }

    @Override
    public int getCount() {
        return (labels != null) ? labels.size() : 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View rowView = convertView;

        if (rowView == null) {
            LayoutInflater inflater = LayoutInflater.from(context);
            rowView = inflater.inflate(R.layout.rssdetailitem, null);
            // configure view holder
            ViewHolder viewHolder = new ViewHolder();

            viewHolder.label = rowView.findViewById(R.id.label);
            viewHolder.firstInfo = rowView.findViewById(R.id.infoLabel1);
            viewHolder.secondInfo = rowView.findViewById(R.id.infoLabel2);
            viewHolder.icon = rowView.findViewById(R.id.icon);
            viewHolder.rightPanel = rowView.findViewById(R.id.rightthing);
            viewHolder.letter = rowView.findViewById(R.id.letter);
            viewHolder.frame = rowView.findViewById(R.id.box);
            rowView.setTag(viewHolder);
        }

        // fill data
        ViewHolder holder = (ViewHolder) rowView.getTag();
        String info = defaultSubtitle;
        // With useSubtitles false, every row shows the same defaultSubtitle.
        if (useSubtitles) info = subtitles.get(indices.get(position));
        long ts = timestamps.get(indices.get(position));
        CharSequence timepublished = "";
        if (ts > 0) {
            // Shows relative text such as "2 hours ago" at a resolution of at least a day; entries
            // older than a week switch to an absolute date and add the time of day.
            timepublished = DateUtils.getRelativeDateTimeString(context, ts, DateUtils.DAY_IN_MILLIS, DateUtils.WEEK_IN_MILLIS, 0);
        }
        holder.label.setText(labels.get(indices.get(position)));
        holder.firstInfo.setText(timepublished);
        holder.secondInfo.setText(info);

        String imageUrl = null;
        // urls may be shorter than the mapped indices; an index past its end is treated like an
        // empty URL.
        if (indices.get(position) < urls.size()) {
            imageUrl = urls.get(indices.get(position));
        }
        boolean isIcon = false;
        // The image comes from the item's URL, then defaultUrl, then fallbackUrls; isIcon stays
        // true for both fallbacks, so default and fallback images are drawn as fitted icons, not
        // cropped photos.
        if (imageUrl == null || imageUrl.length() == 0) {
            // no image for this item: use the default URL, then the per-item fallback list
            imageUrl = defaultUrl;
            isIcon = true;
            if (imageUrl == null || imageUrl.length() == 0) {
                if (fallbackUrls != null && indices.get(position) < fallbackUrls.size()) {
                    imageUrl = fallbackUrls.get(indices.get(position));
                }
            }
        }

        // The placeholder is the first character of the subtitle, so info must be non-empty
        // because substring(0,1) throws on an empty string; it is set again on every bind, so a
        // recycled row never keeps an old letter.
        holder.letter.setText(info.substring(0,1));

        int color = colors[position % colors.length];
        // imageUrl is null only when none of the three sources gave a URL.
        if (imageUrl != null) {
            Uri imageUri = Uri.parse(imageUrl);
            if (imageUri != null && imageUri.toString().length() > 0) {
                if (!isIcon) {
                    // Article photos are scaled to 100 px tall with width following the aspect
                    // ratio (width 0), then cropped by SquareCropTransform.
                    Picasso.with(context)
                            .load(imageUri)
                            .resize(0, 100)
                            .transform(new SquareCropTransform())
                            .into(holder.icon, new Callback() {
                                @Override
                                public void onSuccess() {
                                    // The letter is cleared only after a successful load, so a
                                    // failed load keeps the letter visible.
                                    holder.letter.setText("");
                                }

                                @Override
                                public void onError() {

                                }
                            });
                } else {
                    // Icons are fitted whole into 100x100 without the fade-in.
                    Picasso.with(context)
                            .load(imageUri)
                            .resize(100, 100)
                            .centerInside()
                            .noFade()
                            .into(holder.icon, new Callback() {
                                @Override
                                public void onSuccess() {
                                    holder.letter.setText("");
                                }

                                @Override
                                public void onError() {

                                }
                            });
                }
            }
        } else {
            // Cancels any pending load for this recycled ImageView so it cannot appear later, then
            // shows a transparent drawable.
            Picasso.with(context).cancelRequest(holder.icon);
            holder.icon.setImageDrawable(new ColorDrawable(0x00FFFFFF));
        }

        holder.rightPanel.setBackgroundColor(color);
        holder.frame.setBackgroundColor(color);
        holder.letter.setTypeface(typeface);

        // Even positions are white and odd positions light grey, which gives a striped list.
        if (position % 2 == 0) {
            rowView.setBackgroundColor(Color.WHITE);
        } else {
            rowView.setBackgroundColor(0xFFF2F2F2);
        }

        return rowView;
    }

    static class ViewHolder {
        public TextView label;
        public TextView firstInfo;
        public TextView secondInfo;
        public ImageView icon;
        public LinearLayout rightPanel;
        public TextView letter;
        public FrameLayout frame;
    }

    /**
     * Picasso transformation that crops a centred block from the top of the image: for example, a
     * 300x200 bitmap gives a 200x200 crop starting at x 50, while a 200x300 bitmap gives 200 wide
     * by 240 tall (1.2 times the narrow side, capped at the height).
     */
    public class SquareCropTransform implements Transformation {

        @Override
        public Bitmap transform(Bitmap source) {
            int size = Math.min(source.getWidth(), source.getHeight());
            int tinyWidth = (int) (size * 1.2);
            int tinyHeight = Math.min(tinyWidth, source.getHeight());

            Bitmap result = Bitmap.createBitmap(source, (source.getWidth() - size) / 2, 0, size, tinyHeight);
            // Picasso expects the source to be recycled when a transformation returns a different
            // bitmap, and createBitmap may hand back the source itself when the crop covers all of
            // it.
            if (result != source) {
                // Same bitmap is returned if sizes are the same
                source.recycle();
            }

            return result;
        }

        @Override
        public String key() {
            // Picasso adds this key to its cache key; it is a constant because the transformation
            // takes no parameters.
            return "square()";
        }
    }
}
