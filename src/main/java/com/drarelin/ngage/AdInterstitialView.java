/*
 * Draws a full-screen interstitial ad panel and turns taps into either closing it or following the
 * ad link. The first size change does all the layout and paint setup. It derives scale factors
 * from a 960x640 reference, splits the height into three bands, and places the buttons and the
 * host's ad view. onDraw paints from that layout and invalidates itself each pass, while onTouch
 * hides the popup or starts an OpenLinkTask thread.
 */
package com.drarelin.ngage;

import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;

import java.lang.ref.WeakReference;

final class AdInterstitialView extends View implements OnTouchListener {
	Paint           panelPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.LINEAR_TEXT_FLAG );
	Paint           bodyPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.LINEAR_TEXT_FLAG );
	Paint           titlePaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.LINEAR_TEXT_FLAG );
	Paint           textPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.LINEAR_TEXT_FLAG );
	Paint           borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.LINEAR_TEXT_FLAG );

	/**
	 * Computed once in onSizeChanged; the top and bottom bands each overlap the middle band by
	 * scaleHeight(20).
	 */
	RectF           fullRect;
	RectF           topRect;
	RectF           middleRect;
	RectF           bottomRect;

	AnimatedSprite  downloadButton;
	AnimatedSprite  closeButton;

	/**
	 * Ratios of the screen to a 960x640 reference; scaleX always takes the 960 side, whichever
	 * screen side that is in the current orientation.
	 */
	float 			scaleX;
	float 			scaleY;

	int                     viewWidth;
    int                     viewHeight;
    /**
     * Width given by the host and used as the right edge of all four bands, rather than the view's
     * own width.
     */
    int                     contentWidth;


    Activity 		activity;
    final PopupManager2		    host;

	public AdInterstitialView(PopupManager2 host, Activity a, int w) {
        super(a);

        this.host           = host;
        this.activity       = a;
        this.contentWidth   = w;
	}

	final int STATE_NONE      = 0;
	final int STATE_LOADING   = 1;
	final int STATE_READY     = 2;
	final int STATE_DONE      = 3;
	/**
	 * Guards the one-time layout and paint setup in onSizeChanged.
	 */
	boolean sized = false;

	@Override protected final void onSizeChanged(int widthNew, int heightNew,
								 int widthOld, int heightOld) {
		super.onSizeChanged(widthNew, heightNew,
				widthOld, heightOld);

		if( !sized) {

			this.viewWidth  = widthNew;
			this.viewHeight = heightNew;

			// In portrait the 960 reference goes to screenHeight, so on a 1080x1920 screen scaleX
			// is 2.0 and scaleY is 1.6875.
			if( this.viewHeight > this.viewWidth ) {
				this.scaleX = ((float) this.host.screenHeight / 960);
				this.scaleY = ((float) this.host.screenWidth / 640);
			}
			else {
				this.scaleX = ((float) this.host.screenWidth / 960);
				this.scaleY = ((float) this.host.screenHeight / 640);
			}

			this.setOnTouchListener(this);

			this.borderPaint.setColor(Color.BLACK);
			this.borderPaint.setStyle(Paint.Style.STROKE);
			this.borderPaint.setStrokeWidth(1);

			this.borderPaint.setAntiAlias(true);

			this.panelPaint.setStyle(Paint.Style.FILL_AND_STROKE);
			this.panelPaint.setColor(this.host.bgColor);
			this.panelPaint.setAntiAlias(true);

			this.bodyPaint.setStyle(Paint.Style.FILL_AND_STROKE);
			this.bodyPaint.setColor(this.host.stripeColor);
			this.bodyPaint.setAntiAlias(true);

			this.titlePaint.setColor(this.host.textColor);
			this.titlePaint.setTextAlign(Paint.Align.CENTER);

			this.titlePaint.setTextSize(scaleToDisplay(19));
			this.titlePaint.setFlags(Paint.FAKE_BOLD_TEXT_FLAG);

			this.titlePaint.setAntiAlias(true);

			this.textPaint.setColor(this.host.textColor);
			this.textPaint.setTextAlign(Paint.Align.CENTER);
			this.textPaint.setTextSize(scaleToDisplay(17));
			this.textPaint.setFlags(Paint.FAKE_BOLD_TEXT_FLAG);
			this.textPaint.setAntiAlias(true);

			// The height splits into fifths: for a viewHeight of 1000, margin is 200 and the
			// middle band spans 200 to 800, leaving 200 for each end band.
			int margin = this.viewHeight / 5;
			int height = (this.viewHeight * 3) / 5;

			this.fullRect = new RectF(0, 0, this.contentWidth, this.viewHeight);
			this.topRect = new RectF(0, 0, this.contentWidth, margin + this.scaleHeight(20));
			this.middleRect = new RectF(0, margin, this.contentWidth, margin + height);
			// Starts scaleHeight(20) above the middle band's bottom, so its upper rounded corners
			// fall under the middle fill drawn later.
			this.bottomRect = new RectF(0, margin + height - this.scaleHeight(20), this.contentWidth, margin * 2 + height);


			// In landscape with a download button, dx shifts the close button left by scaleWidth(10).
			int dx = 0;
			if (this.host.popupType == 0)
			{
				this.downloadButton = new AnimatedSprite(getDrawableId("aa_generic_appicon"), this);
				// The button is made larger when buttonText1 is set, because that text is drawn over
				// it.
				if( this.host.buttonText1 != null && !this.host.buttonText1.equals("") )
					if( this.viewHeight > this.viewWidth )
						this.downloadButton.setSize(scaleWidth(360), scaleHeight(100));
					else
						this.downloadButton.setSize(scaleWidth(540), scaleHeight(100));
				else
					this.downloadButton.setSize(scaleWidth(180), scaleHeight(80));
				this.downloadButton.setPositionScaled(
						this.bottomRect.centerX() - this.downloadButton.size.x / 2,
						this.bottomRect.centerY() - this.downloadButton.size.y / 2 + scaleHeight(10));
				// The loader gets a WeakReference to the sprite, so it does not keep the sprite
				// reachable on its own.
				ImageLoader.loadImage(this.host.downloadButtonUrl, new WeakReference<>( this.downloadButton ), 0, false);

				if( this.viewHeight < this.viewWidth )
					dx = scaleWidth(10);
			}

            closeButton  = new AnimatedSprite(getDrawableId("aa_pd_close_button"), this);
            // Square, sized by scaleWidth on both axes, then placed at the top band's right edge
            // and vertically centred in it.
            closeButton.setSize(scaleWidth(70), scaleWidth(70));
            closeButton.setPositionScaled(this.topRect.right - closeButton.size.x - dx, this.topRect.centerY() - closeButton.size.y / 2);
            closeButton.loadBitmap();

            // Relies on the host's adView already having its size; onDraw places the title and app
            // name relative to where it lands here.
            this.host.adView.setPositionScaled(
            		this.middleRect.centerX() - this.host.adView.size.x / 2,
            		this.middleRect.centerY() - this.host.adView.size.y / 2);

			this.sized = true;
		}
		else {
			// Any size change after the first dismisses the popup rather than recomputing the
			// layout.
			this.host.hidePopup();
		}

		nGage.log("onSizeChanged widthNew=" + widthNew + " heightNew=" + heightNew );
	}

/**
 * Draw this popup
 *
 * @param canvas handle to the draw area of the device
 */
	@Override protected final void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		// Raised on every draw so the popup stays above its siblings.
		this.host.popupLayout.bringToFront();
		if (this.host.popupType == 0)
		{
			canvas.drawRoundRect(this.topRect, scaleWidth(20), scaleWidth(20), this.panelPaint);
			canvas.drawRoundRect(this.bottomRect, scaleWidth(20), scaleWidth(20), this.panelPaint);
			// Drawn after the rounded end bands so it covers their inner corners, leaving only the
			// outer corners rounded.
			canvas.drawRect(this.middleRect, this.bodyPaint);
			canvas.drawRoundRect(this.fullRect, scaleWidth(20), scaleWidth(20), this.borderPaint);

			int cx = this.viewWidth / 2;
			canvas.drawText(this.host.message, cx, this.topRect.centerY(), this.titlePaint);
			// drawText takes a baseline, so the title sits scaleHeight(10) above the ad view, and
			// the app name adds the text size to clear the ad view's bottom.
			canvas.drawText(this.host.title, cx, this.host.adView.position.y - scaleHeight(10), this.textPaint);
			canvas.drawText(this.host.advertiserAppName, cx, this.host.adView.bottom() + scaleHeight(10) + this.textPaint.getTextSize(), this.textPaint);


	 		this.downloadButton.draw(canvas);
			// The two button lines straddle the sprite's centre: the first baseline sits
			// scaleHeight(7) above it, and the second sits one title text size below it.
			if( this.host.buttonText1 != null && !this.host.buttonText1.equals("")) {
				canvas.drawText(this.host.buttonText1, cx, this.downloadButton.centerY() - scaleHeight(7), this.titlePaint);
			}
			if( this.host.buttonText2 != null && !this.host.buttonText2.equals("")) {
				canvas.drawText(this.host.buttonText2, cx, this.downloadButton.centerY() + this.titlePaint.getTextSize(), this.titlePaint);
			}
		}
		// downloadButton exists only for popup type 0, so it is touched only inside that branch.
		this.host.adView.draw(canvas);
		this.closeButton.draw(canvas);

		// Requesting a redraw at the end of each draw keeps the view repainting, so later changes
		// to the sprites or host text appear without another trigger.
		this.invalidate();
	}


/**
 * Handle the user touch: close the popup when the close button is hit,
 * otherwise launch the selected URL
 *
 * @param v the touched view
 * @param event info about the touch action
 * @return always true
 */

	@Override public final boolean onTouch(View v, MotionEvent event) {

		// Only the press is handled; moves and releases fall through to the final return, which
		// still consumes them.
		if (event.getAction() == MotionEvent.ACTION_DOWN)
		{
			// Outside the close button, the link is opened on a new thread, which keeps the
			// tracking call and link opening off the UI thread.
			try {
				// Half-open hit test on the close button. It does not apply when xIgnore is 1.
				if( this.host.xIgnore != 1
						&& event.getX() >= this.closeButton.position.x
						&& event.getY() >= this.closeButton.position.y
						&& event.getX() < this.closeButton.right()
						&& event.getY() < this.closeButton.bottom() ) {
					this.host.hidePopup();
					return (true);
				}

				(new Thread(new OpenLinkTask(this))).start();
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		}
		return (true);
	}

/**
 * The following functions scale a source dimension to the current device screen dimension
 *
 * @param sourceSize source dimension
 * @return the source dimension scaled to the screen
 */

	private int scaleWidth (int sourceSize)
	{
		// Truncates toward zero, so with a scaleX of 1.5, scaleWidth(7) gives 10.
		return ((int) (sourceSize * this.scaleX));
	}

	private int scaleHeight (int sourceSize)
	{
		return ((int) (sourceSize * this.scaleY));
	}


/**
 * This is a calculation method used for determining text height based on display dpi and screen density
 *
 * @param r base text size
 * @return the text size scaled to the display
 */
	private int scaleToDisplay(int r) {
		DisplayMetrics dm = new DisplayMetrics();
		this.activity.getWindowManager().getDefaultDisplay().getMetrics(dm);

		// Pixel counts divided by dots per inch give the physical width and height in inches;
		// their hypotenuse is the diagonal.
		double x = Math.pow(dm.widthPixels / dm.xdpi, 2);
		double y = Math.pow(dm.heightPixels / dm.ydpi, 2);
		double screenInches = Math.sqrt(x + y);
		float density = this.activity.getResources().getDisplayMetrics().density;

		// Scales by density and by the diagonal relative to 5 inches, adding 0.5 to round: r 19,
		// density 2 and a 5-inch diagonal give 38.
		return (int) (r * density * screenInches / 5 + 0.5f);
	}


	private int getDrawableId(String name) {
		// Resolves a drawable by resource name in the activity's package; getIdentifier returns 0
		// when no such resource exists.
		return (this.getResources().getIdentifier(name, "drawable", this.activity.getPackageName() ) );
	}
}
