/*
 * Animates a bitmap by scaling the canvas about the bitmap's center on each frame. A type byte
 * picks the curve and phase tracks progress through it. start sets the starting scale and phase 1.
 * Each update call advances one step, applies the transform and draws, and the caller then calls
 * end to undo the saved canvas state. When a curve finishes, stop clears visible and animating and
 * phase returns to 0; later updates keep drawing at the final scale.
 */
package com.drarelin.ngage;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

public final class SpriteAnimator 
{
	boolean animating;
	public boolean visible;
	
	byte type, phase;
	/**
	 * The canvas is scaled by scale horizontally and by drawScale vertically, and the update
	 * branches keep the two equal.
	 */
	float scale, drawScale;
	private float baseScale;
	int delay;
	Paint paint;
	
	public SpriteAnimator()
	{
		visible = false;
		phase = 0;
		scale = 1f;
		drawScale = scale; 
		
		paint = new Paint();
	}
	
	/**
	 * The argument is not used; the paint is always anti-aliased.
	 */
	public SpriteAnimator(int isFiltered)
	{
		scale = 1f;
		drawScale = scale;
		
		paint = new Paint(
				Paint.ANTI_ALIAS_FLAG
				| Paint.LINEAR_TEXT_FLAG
		);
	}
	
	public final void start(byte animatorType, int startDelay)
	{
		// delay is reset to 0, so startDelay has no effect and visible is always set true.
		delay = 0;
		if (animatorType == 5)
		{
			scale = 0.001f;
		}
		else if (animatorType == 1)
		{
			// Starts ten times larger and fully transparent; baseScale keeps the starting value
			// for the fade formula.
			scale = 10f;
			baseScale = scale;
			paint.setAlpha(0);
		}
		else if ((animatorType == 2) || (animatorType == 4))
		{
			scale = 1f;
		}
		drawScale = scale;
		if (delay == 0) {
			visible = true;
		}
		type = animatorType;
		phase = 1;
		animating = true;
	}
	
	public final void update(Canvas canvas, Bitmap sprite, int x, int y, int w, int h)
	{
		if (visible) canvas.save();
		int centerX = x + w/2;
		int centerY = y + h/2;
		
		if (type == 5) // pop in with overshoot
		{
			if (phase == 1 && delay <= 0)
			{
				if (scale < 1.1) {
					// From 0.001 the steps run about 0.081, 0.175, 0.28 and so on until scale
					// reaches 1.1. Phase 2 then eases it down to 0.83, and phase 3 brings it back
					// up to exactly 1.
					scale = (float) (scale + (scale/6 + 0.08));
				} else {
					phase++;
				}
				drawScale = scale;
			} 
			else if (phase == 2)
			{
				if (scale > 0.83) {
					scale = (float) (scale - (scale/10 + 0.03));
				} else {
					phase++;
				}
				drawScale = scale;
			}
			else if (phase == 3)
			{
				if (scale < 1) {
					scale = (float) (scale + (scale/15 + 0.01));
				} else {
	        		scale = 1f;
	        		phase = 0;
	        		stop();
				}
				drawScale = scale;
			}
			// Phase -1, which start never sets, shrinks the sprite until scale is 0.1 or below and
			// then stops.
			if (phase == -1)
			{
				if (scale > 0.1) {
					scale = (float) (scale - (scale/4 + 0.07));
				} else {
        			stop();
        			phase = 0;
				}
				drawScale = scale;
			}
		}
		else if (type == 1) // zoom in from large while fading in
		{
			if (phase == 1 && delay <= 0)
			{
        		if (scale > 1) {
        			// Alpha rises as scale falls: with baseScale 10, scale 10 gives 0 and scale
        			// 5.5 gives about 90, and the final frame jumps to full 255.
        			paint.setAlpha((int) (200*(baseScale+0.0001-scale)/baseScale));
        			scale = (float) (scale - (scale/4 + 0.08));
        			drawScale = scale;
        		} else {
        			paint.setAlpha(255);
        			scale = 1f;
        			stop();
        			phase = 0;
        			drawScale = scale;
        		}
			}
		}
		else if (type == 2) // pulse
		{
			if (phase == 1) 
			{
        		if (scale > 0.8) {
        			// Pulse: from 1 down to at most 0.8, up to at least 1.1, then back down and
        			// settled at exactly 1.
        			scale = (float) (scale - (scale/40 + 0.08));
        		} else {
        			phase++;
        		}
        		drawScale = scale;
			}
			else if (phase == 2)
			{
        		if (scale < 1.1) {
        			scale = (float) (scale + (scale/60 + 0.03));
        		} else {
        			phase++;
        		}
        		drawScale = scale;
			}
			else if (phase == 3)
			{
	        	if (scale > 1) {
	        		scale = (float) (scale - (scale/80 + 0.05));
	        	} else {
	        		scale = 1f;
	        		phase = 0;
	        		stop();
	        	}
				drawScale = scale;
			}
		}
		else if (type == 3) // shrink away
		{
			if (phase == 1 && delay <= 0)
			{
				if (scale > 0.01) {
					// Each step removes a quarter of the scale plus 0.07, so from 1 it reaches
					// 0.01 or below within a few frames.
					scale = (float) (scale - (scale/4 + 0.07));
					drawScale = scale;
				} else {
	        		phase = 0;
	        		stop();
				}
			}
			drawScale = scale;
		}
		else if (type == 4) // slow grow
		{
			if (phase == 1 && delay <= 0)
			{
				if (scale < 1.1) {
					// Small steps: from 1, each frame adds about 0.022, so reaching 1.1 takes
					// roughly five frames.
					scale = (float) (scale + (scale/50 + 0.002));
				} else {
	        		phase = 0;
	        		stop();
				}
			}
			drawScale = scale;
		}

		// Translating to the center, scaling, then translating back makes the bitmap grow or
		// shrink about its own center rather than the canvas origin.
		canvas.translate(centerX, centerY);
		canvas.scale(scale, drawScale);
		canvas.translate(-centerX, -centerY);
		if (sprite != null) {
			canvas.drawBitmap(sprite, x, y, paint);
		}
	}
	
	private void stop()
	{
		// Marks the curve finished; with visible false, later update calls no longer save the
		// canvas.
		visible = false;
		animating = false;
	}
	
	public final void end(Canvas canvas)
	{
		// Restores only while visible, pairing with the save that update() made under the same
		// condition.
		if (visible) canvas.restore();
	}
}
