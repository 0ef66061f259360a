/*
 * Bubble view shown over a map item: a FrameLayout that wraps an inflated bubble layout and shows
 * the item's title in it. The offset constructor builds the content and is the one that
 * BubbleItemizedOverlay uses. setData then shows or hides the title.
 */
package es.lorroto.publibike.maps;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.maps.OverlayItem;

import es.lorroto.publibike.ui.R;

public class BubbleOverlayView<Item extends OverlayItem> extends FrameLayout { 
	private TextView title;
	private LinearLayout layout;
	
    /**
     * Standard inflation constructor; unlike the offset constructor, it builds no content.
     */
    public BubbleOverlayView(Context context, AttributeSet attrs, int defStyle) {
       super(context, attrs, defStyle);
    }

    public BubbleOverlayView(Context context, AttributeSet attrs) {
      super(context, attrs);
    }

    public BubbleOverlayView(Context context, int balloonBottomOffset) {
      super(context);
      // 10 pixels of side padding; the bottom padding raises the bubble above its anchor point.
      setPadding(10, 0, 10, balloonBottomOffset);
      layout = new LinearLayout(context);
      layout.setVisibility(VISIBLE); 
      LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
      // Inflating with layout as root returns layout itself, so the title is searched for inside
      // it.
      View v = inflater.inflate(R.layout.bubble_overlay, layout);
      title = (TextView) v.findViewById(R.id.balloon_item_title);
      LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
      params.gravity = Gravity.NO_GRAVITY;
      addView(layout, params);
    }
    
    public void setData(Item item) { 
        layout.setVisibility(VISIBLE);
        // With a null title the TextView is set to GONE, so it takes no space in the bubble.
        if(item.getTitle()!=null){
    	    title.setVisibility(View.VISIBLE); 
    	    title.setText( item.getTitle());
        }else{
            title.setVisibility(View.GONE);
        }
        
    }
}
