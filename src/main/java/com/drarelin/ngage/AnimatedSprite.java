package com.drarelin.ngage;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.view.View;

/**
 * Bitmap-backed sprite with a position and size, drawn directly or through a SpriteAnimator.
 */
public final class AnimatedSprite
{
	int resId;
	Point position;
	Point size;
	View host;
	SpriteAnimator animator;
	volatile int state;
	
	volatile Bitmap bitmap;

	public AnimatedSprite()
	{
		position = new Point();
		size = new Point();
		state = ItemState.CREATED;
		host = nGage.getInstance().engagement;
	}
	
	public AnimatedSprite(int resId, View host)
	{
		this.resId = resId;
		position = new Point();
		size = new Point();
		state = ItemState.CREATED;
		this.host = host;
	}
	
	/**
	 * Reads only the image bounds to derive size from the scale factors; no bitmap is decoded
	 * until loadBitmap().
	 */
	public AnimatedSprite(int resId, float widthScale, float heightScale)
	{
		host = nGage.getInstance().engagement;
		loadResource(resId, widthScale, heightScale);
		
	}
	
	public AnimatedSprite(int resId, float widthScale, float heightScale, byte animatorType)
	{
		host = nGage.getInstance().engagement;
		loadResource(resId, widthScale, heightScale);
		animator = new SpriteAnimator();
	}
	
	// private methods
	
	private void loadResource(int id, float widthScale, float heightScale)
	{
		resId = id;
		
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inJustDecodeBounds = true;
		BitmapFactory.decodeResource(host.getResources(), id, opts);
		
		Point originalSize = new Point(opts.outWidth, opts.outHeight);
		
		position = new Point();
		// A 200x100 image with scales 0.5 and 1.5 gives a size of 100x150.
		size = new Point(
				Math.round(originalSize.x*widthScale),
				Math.round(originalSize.y*heightScale)
		);
		
		state = ItemState.CREATED;
	}
	
	// public methods
	
	/**
	 * Set a new resource for this sprite
	 */
	public final void setResource(int resId) {
		// Drops the current bitmap so the next loadBitmap() decodes the new resource.
		recycle();
		this.resId = resId;
	}
	
	/**
	 * Set a new size for this sprite
	 */
	public final void setSize(int w, int h) {
		size.set(w, h);
	}
	
	/**
	 * Set a new position for this sprite
	 */
	public final void setPosition(int x, int y) {
		position.set(x, y);
	}
	
	/**
	 * Set a new scaled position for this sprite
	 */
	public final void setPositionScaled(float x, float y) {
		position.set(Math.round(x), Math.round(y));
	}
	
	/**
	 * Load the bitmap for the current resource and scale.
	 * Remember to call recycle() when you no longer needs this bitmap.
	 */
	public final void loadBitmap() {
		
		if (bitmap != null) recycle();

		// Resource id 0 means no image, and state is then not set to LOADED.
		if (resId == 0) {
			bitmap = null;
		} else if (bitmap == null) {
			// Decode only the bounds first to pick a sample size close to the target size
			BitmapFactory.Options opts = new BitmapFactory.Options();
			opts.inJustDecodeBounds = true;
			BitmapFactory.decodeResource(host.getResources(), resId, opts);
			
			int sampleSize = 1;
			// Size must be positive here, because createScaledBitmap rejects zero. A 400x200 image
			// for a 100x100 size gives ratios 2 and 4; the smaller one, 2, keeps the decode at
			// least as large as the target.
			if (opts.outHeight > size.y || opts.outWidth > size.x) {
				int heightRatio = Math.round((float) opts.outHeight / size.y);
				int widthRatio = Math.round((float) opts.outWidth / size.x);
				sampleSize = heightRatio < widthRatio ? heightRatio : widthRatio;
			}
			opts.inSampleSize = sampleSize;
			opts.inPurgeable = true;
			opts.inJustDecodeBounds = false;
			
			// The sampled decode is then scaled to exactly size.x by size.y.
			bitmap = Bitmap.createScaledBitmap(
					BitmapFactory.decodeResource(host.getResources(), resId, opts),
					size.x, size.y, true
			);
		}
		
		if (bitmap != null) state = ItemState.LOADED;
	}
	
	/**
	 * Remove all binding with the current resource.
	 */
	public final void recycle() {
		
		// Only the reference is dropped. State becomes RECYCLED even when nothing was loaded.
		if (bitmap != null) bitmap = null;
		
		state = ItemState.RECYCLED;
	}
	
	/**
	 * Draw the sprite on the given canvas
	 * If the resource is not loaded (bitmap = null) it wont get drawn
	 */
	public final void draw(Canvas canvas) {
		
		if (bitmap != null) canvas.drawBitmap(bitmap, position.x, position.y, null);
	}
	
	/**
	 * Draw the sprite with a local animator
	 */
	public final void drawAnimated(Canvas canvas) 
	{	
		if (bitmap == null) return;
		
		// save/restore undoes the translate and scale the animator applies.
		canvas.save();
		animator.update(canvas, bitmap, position.x, position.y, size.x, size.y);
		canvas.restore();
	}
	
	/**
	 * Draw the sprite through its animator without saving the canvas state
	 */
	public final void drawWithAnimator(Canvas canvas)
	{
		// Leaves the animator's transform on the canvas until the caller ends the animator. Only
		// the four-argument constructor creates an animator.
		animator.update(canvas, bitmap, position.x, position.y, size.x, size.y);
	}
	
	/**
	 * Draw the sprite in the given position on canvas
	 */
	public final void drawAt(Canvas canvas, int x, int y, Paint paint) {
		if (bitmap != null) canvas.drawBitmap(bitmap, x, y, paint);
	}
	
	/**
	 * Get the center-X coordinate for this Sprite.
	 */
	final int centerX() {
		// Integer halving: a width of 5 gives an offset of 2.
		return position.x + size.x/2;
	}
	
	/**
	 * Get the center-Y coordinate for this Sprite.
	 */
	final int centerY() {
		return position.y + size.y/2;
	}
	
	final int right() {
		return position.x + size.x;
	}
	
	final int bottom() {
		return position.y + size.y;
	}
}
