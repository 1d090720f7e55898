/*
 * Draws a rounded black banner with a play icon, a white label, yellow text and a reward icon, and
 * animates it in, holds it, then animates it out. Setup waits for onSizeChanged because every size
 * comes from the measured view. A later size change hides the popup instead. Each onDraw draws the
 * frame, advances the state machine one step and calls invalidate, so the animation runs as a
 * redraw loop until the hide task removes the view. A click hides it and opens achievements.
 */
package com.drarelin.ngage;

import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.DisplayMetrics;
import android.view.View;

import java.lang.ref.WeakReference;

final class RewardView extends View implements View.OnClickListener {
	final int STATE_ENTERING = 0;
    final int STATE_SHOWING = 1;
    final int STATE_EXITING = 2;
    final int STATE_DONE = 3;
    final PopupManager popup;

    Activity activity;

    Paint backgroundPaint = new Paint(
    		Paint.ANTI_ALIAS_FLAG
    		| Paint.LINEAR_TEXT_FLAG
    );
    
    Paint labelPaint = new Paint(
    		Paint.ANTI_ALIAS_FLAG
			| Paint.LINEAR_TEXT_FLAG
	);
    
    Paint highlightPaint = new Paint(
    		Paint.ANTI_ALIAS_FLAG
			| Paint.LINEAR_TEXT_FLAG
	);

    RectF bounds;
    String text = "";
    String imageUrl;
    String completedLabel = "Completed: ";
    boolean initialized = false;
    int maxWidth;
    int width, height;
    float widthScale, heightScale;
    int state;
    /**
     * Sign applied to offsetY when translating: 1 slides the banner off the top edge, -1 off the
     * bottom edge.
     */
    int direction;
    long stateStartTime;
    /**
     * Vertical slide offset in pixels: 0 means fully shown and -height means fully hidden, before
     * direction is applied.
     */
    int offsetY;
    int labelWidth;
    AnimatedSprite icon;
    AnimatedSprite rewardIcon;

    public RewardView(
    		PopupManager popup,
    		Activity activity,
    		String text,
    		String imageUrl,
    		int maxWidth,
    		int position
    ) {
        super(activity);
        this.popup = popup;
        this.activity = activity;
        this.text = text;
        this.imageUrl = imageUrl;
        this.maxWidth = maxWidth;
        // 1 = shown at the top of the screen
        if (position == 1) {
            direction = 1;
        } else {
            direction = -1;
        }
    }

    @Override
    protected void onSizeChanged(int widthNew, int heightNew, int widthOld, int heightOld) {
        
    	super.onSizeChanged(widthNew, heightNew, widthOld, heightOld);

        // Runs once, on the first layout, because sizes here depend on the measured height and on
        // maxWidth.
        if (!initialized) {
        	
        	width = widthNew;
        	height = heightNew;
        	
        	// Every scale() call multiplies by this, so 960 is the reference width: with maxWidth
        	// 720, widthScale is 0.75 and scale(100) gives 75.
        	widthScale = maxWidth/960f;
			heightScale = height/640f;
			
			setOnClickListener(this);
            
            backgroundPaint.setColor(Color.BLACK);
            
            labelPaint.setColor(Color.WHITE);
			labelPaint.setTextSize(textSizeFor(14));
			labelPaint.setFlags(Paint.FAKE_BOLD_TEXT_FLAG);
			labelPaint.setAntiAlias(true);
			
			highlightPaint.setColor(Color.YELLOW);
			highlightPaint.setTextSize(textSizeFor(14));
			highlightPaint.setFlags(Paint.FAKE_BOLD_TEXT_FLAG);
			highlightPaint.setAntiAlias(true);
        	
		    final int margin = scale(5);
		    // With maxWidth 720 and margin 3, maxWidth becomes 714 and the banner spans x 3 to
		    // 714.
		    maxWidth -= margin * 2;
	        bounds = new RectF(margin, scale(2), maxWidth, height);
            
	        icon = new AnimatedSprite(getDrawableId("aa_i_play"), this);
	        icon.setSize(scale(100), scale(100));
	        icon.setPositionScaled(bounds.left + scale(3), height/2 - icon.size.y/2);
	        // The loader gets only a weak reference to the icon, along with the play drawable id,
	        // while the reward icon below is decoded here directly.
	        ImageLoader.loadImage(imageUrl, new WeakReference<AnimatedSprite>(icon), getDrawableId("aa_i_play"), false);
	        
	        rewardIcon = new AnimatedSprite(getDrawableId("aa_viewreward"), this);
	        rewardIcon.setSize(scale(180), scale(110));
	        rewardIcon.setPositionScaled(bounds.right - rewardIcon.size.x - scale(1), height/2 - rewardIcon.size.y/2);
	        rewardIcon.loadBitmap();
	        
	        // Starts one full banner height out of view so the entering slide begins off screen.
	        offsetY = -height;

			popup.layoutParams.topMargin = offsetY;
	
			state = STATE_ENTERING;
	        stateStartTime = 0;
	
	        labelWidth = measureText(labelPaint, completedLabel) + scale(5);

			if (text != null && text.equals("") == false) {
        	
				// Room for the label plus text is the gap between the play icon's right edge and
				// the reward icon's left edge.
				int maxTextWidth = rewardIcon.position.x - icon.right();
				boolean trim = labelWidth + measureText(highlightPaint, text) > maxTextWidth;
        		
				if (trim) {
					// Drops one trailing character per pass until label, text and ellipsis fit, or
					// the text is empty; the ellipsis is appended either way.
					while (labelWidth + measureText(highlightPaint, text + "...") > maxTextWidth
								&& text.length() > 0) {
						text = text.substring(0, text.length()-1);
					}

					text = text + "...";
				}
			}
			
        	initialized = true;
        	
        } else {
        	// A size change after setup hides the popup rather than rebuilding it.
        	popup.hidePopup();
        }
        
        nGage.log("onSizeChanged widthNew=" + widthNew + " heightNew=" + heightNew);
    }

    @Override
    protected void onDraw(Canvas canvas) {
       
    	super.onDraw(canvas);
        
    	// Runs on every frame to keep the popup layout above any views added to the root after it.
    	popup.popupLayout.bringToFront();
    	
    	// The whole drawing moves, so the background, text and icons slide together.
    	canvas.translate(0f, offsetY * direction);
        
        int x = icon.right() + scale(5);
               
        canvas.drawRoundRect(bounds, scale(20), scale(20), backgroundPaint);
        
        // The baseline sits half a text size below the banner's vertical middle, which roughly
        // centers the text. Both strings use highlightPaint's size so they share one baseline.
        canvas.drawText(
        		completedLabel,
        		x,
        		(bounds.bottom + bounds.top + highlightPaint.getTextSize()) / 2,
        	    labelPaint
        );
        
        canvas.drawText(
        		text,
        		x + labelWidth,
        		(bounds.bottom + bounds.top + highlightPaint.getTextSize()) / 2,
        		highlightPaint
       );
        
        icon.draw(canvas);
        rewardIcon.draw(canvas);
        
        if (state == STATE_ENTERING)
        {
        	// Integer division shrinks the step as offsetY nears 0: from -60 it goes to -53, -46,
        	// and so on. Near the end, +1 carries -1 to 0 and then 1, which ends entering.
        	offsetY = offsetY - offsetY/10 + 1;
        	if (offsetY > 0) {
                offsetY = 0;
                state++;
                stateStartTime = System.currentTimeMillis();
                nGage.log("updateState state=" + state);
        	}
        }
        else if (state == STATE_SHOWING)
        {
        	// Stays fully shown for six seconds, counted from the moment entering ended.
        	if (System.currentTimeMillis() > stateStartTime + 6000) {
                state++;
                nGage.log("updateState state=" + state);
        	}
        }
        else if (state == STATE_EXITING)
        {
        	// Speeds up as it goes: 0 becomes -1, -2, and later -10 becomes -12. Once offsetY
        	// passes the layout height, the hide task is posted on each frame until the view is
        	// removed.
        	offsetY = offsetY + offsetY/10 - 1;
        	if (offsetY < -popup.layoutParams.height) {
        		popup.hidePopup();
        	}
        }
        
        // Requests the next frame, which keeps the animation loop running while the view is
        // attached.
        invalidate();
    }

    @Override
    public void onClick(View view) {
    	
    	// Any exception from hiding or opening achievements is printed and stops there, so the
    	// click handler never throws.
    	try {
        	popup.hidePopup();
        	popup.game.showAchievements();
    	} catch (Exception e) {
			e.printStackTrace();
		}
    }
    
    // local helpers
    
    private int scale(int value) {
    	// Truncates toward zero, so scale(5) with widthScale 0.75 gives 3.
    	return (int) (value*widthScale);
    }
    
    private int textSizeFor(int size) {
    	DisplayMetrics dm = new DisplayMetrics();
    	activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
    	// Screen diagonal in inches, from pixel counts over dpi. Text grows with density and with
    	// the diagonal over a 5-inch reference: size 14 at density 2 on a 5-inch screen gives 28.
    	double x = Math.pow(dm.widthPixels/dm.xdpi, 2);
    	double y = Math.pow(dm.heightPixels/dm.ydpi, 2);
    	double screenInches = Math.sqrt(x + y);
    	return (int) (size*activity.getResources().getDisplayMetrics().density*screenInches/5 + 0.5f);
    }
    
	private int getDrawableId(final String name)
	{
	   // Looks up the drawable by name at run time. A missing name yields 0, which
	   // AnimatedSprite.loadBitmap treats as having no bitmap.
	   return getResources().getIdentifier(name, "drawable", activity.getPackageName());
	}
	
	/**
	 * Returns the width of the text's tight pixel bounds, not its advance width.
	 */
	private static int measureText(Paint paint, String text) {
		Rect bounds = new Rect();
		paint.getTextBounds(text, 0, text.length(), bounds);
		return(bounds.width());
	}
}
