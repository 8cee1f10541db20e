/*
 * Fills a grid or list with one category section of HorizontalPagerActivity's items: a thumbnail
 * loaded through Picasso, plus an optional colored label. The host must be a
 * HorizontalPagerActivity, and section must be set before use, because both the count and the rows
 * read categoryItems[section]. SquareTransformation crops images to a 1 to 1.2 width-to-height
 * ratio, the same ratio SquareImageView uses for its height.
 */
package com.nordezo.frontpageslib;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nordezo.lasportadas.R;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Transformation;

import java.net.URL;

public class ImageAdapter extends BaseAdapter  {
    private Activity activity;
    /**
     * Index into categoryItems; sections 3 and 4 get their own image and label handling in
     * getView.
     */
    public int section;

    /**
     * Palette for the label background; getView picks an entry from the subtitle's hash.
     */
    int[] colors = {0xFF16A085,
					0xFF2ECC71,
					0xFF27AE60,
					0xFF3498DB,
					0xFF2980B9,
					0xFF9B59B6,
					0xFF8E44AD,
					0xFF34495E,
					0xFF2C3E50,
					0xFFF1C40F,
					0xFFF39C12,
					0xFFE67E22,
					0xFFD35400,
					0xFFE74C3C,
					0xFFC0392B,
					0xFFBDC3C7,
					0xFF95A5A6,
					0xFF7F8C8D,
    				};   
    
    
    
	public int screenWidth;    	
    public ImageAdapter (Activity activity, int screenWidth) {
    	this.activity = activity;
    	this.screenWidth = screenWidth;
    }

    @Override
    public int getCount() {
    	// No categories yet, or no list for this section, gives an empty adapter rather than an
    	// exception.
    	if ( ((HorizontalPagerActivity) activity).categoryItems == null) {
    		return 0;
    	}
    	
    	if ( ((HorizontalPagerActivity) activity).categoryItems[section] == null) {
    		return 0;
    	}
    	
    	return ((HorizontalPagerActivity) activity).categoryItems[section].size();
    }
    	
    @Override
    public Object getItem(int position) {
    	return position;
    }

    @Override
    public long getItemId(int position) {
    	return position;
    }


	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		ViewHolder viewHolder;				
		// Rows are reused: a row is inflated once and its two views are cached in a ViewHolder
		// tag, so later calls skip findViewById.
		if (convertView == null) {
			convertView = LayoutInflater.from(activity).inflate(R.layout.imageitem, null);
			viewHolder = new ViewHolder();
			viewHolder.label = convertView.findViewById(R.id.label);
			viewHolder.image = convertView.findViewById(R.id.image);

			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}		

		FeedItem item = (FeedItem) ((HorizontalPagerActivity) activity).categoryItems[section].get(position);

		URL url;
		if (section == 4) {
			url = item.iconUrl;
		}else {
			// For all other sections
			url = item.thumbUrl;
		}

		if (url != null) {

			String imgPath = url.toString();
			// When screenWidth is above 320, every occurrence of "gets" in the URL text is
			// replaced with "get300".
			if (screenWidth > 320) {
				// We choose the high res URL
				imgPath = imgPath.replace("gets", "get300");
			}
			Picasso.with(activity).load(imgPath).transform(new SquareTransformation()).into(viewHolder.image);
		} else {
			// A recycled row drops the earlier item's image
			Picasso.with(activity).cancelRequest(viewHolder.image);
			viewHolder.image.setImageDrawable(null);
		}
		viewHolder.label.setText(item.title);
		// The label is only shown for sections 4 and 3, colored by the category's hash
		if (section == 4){
			viewHolder.label.setVisibility(View.VISIBLE);
			// The remainder 0 to 9 is scaled onto the palette. For example, remainder 7 gives
			// floor(0.7 × 18) = 12, and the highest index reachable is 16. Subtracting 0x10000000
			// lowers alpha from 0xFF to 0xEF, so the band is slightly translucent.
			int colorIndex = (int) Math.floor(((Math.abs(item.subtitle.hashCode()) + 4) % 10) /10d * colors.length );
			viewHolder.label.setBackgroundColor(colors[colorIndex] - 0x10000000);
		}
		else if (section == 3){
			// Section 3 overwrites the title set above with the subtitle.
			viewHolder.label.setText(item.subtitle);
			viewHolder.label.setVisibility(View.VISIBLE);
			int colorIndex = (int) Math.floor(Math.abs(item.subtitle.hashCode()) % 10 /10d * colors.length);
			viewHolder.label.setBackgroundColor(colors[colorIndex] - 0x10000000);
		}
		else {
			viewHolder.label.setVisibility(View.GONE);
		}

		return convertView;
	}

	static class ViewHolder {
		public ImageView image;
		public TextView label;

	}

	public class SquareTransformation implements Transformation {
		@Override public Bitmap transform(Bitmap source) {
			// Crops a band that is top-aligned and centered horizontally, with a height of 1.2
			// times the shorter side, capped at the source height. Example: 400×300 gives size
			// 300, x 50 and height 300; 300×600 gives x 0 and height 360.
			int size = Math.min(source.getWidth(), source.getHeight());

			int x = (source.getWidth() - size) / 2;
			int y = 0;

			Bitmap result = Bitmap.createBitmap(source, x, y, size, Math.min((int) (size * 1.2), source.getHeight()));
			// createBitmap may return the source itself, which must not be recycled while it is
			// the result.
			if (result != source) {
				source.recycle();
			}
			return result;
		}

		@Override public String key() {
			// Picasso uses this key to cache transformed images apart from untransformed ones.
			return "square()";
		}
	}


	public static class SquareImageView extends ImageView {
		public SquareImageView(Context context) {
			super(context);
		}

		public SquareImageView(Context context, AttributeSet attrs) {
			super(context, attrs);
		}

		public SquareImageView(Context context, AttributeSet attrs, int defStyle) {
			super(context, attrs, defStyle);
		}

		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			// The height is always 1.2 times the measured width, the same ratio the transformation
			// crops to.
			setMeasuredDimension(getMeasuredWidth(), (int) (getMeasuredWidth() * 1.2));
		}
	}


}
