/*
 * Draws and runs a full-screen reward board: a grid of partner apps in columns and actions in
 * rows, a claim button for each row, a reset countdown, a help icon and a modal text dialog. The
 * first onSizeChanged with a real size does setup once: it computes scale factors, builds paints
 * and sprites in initViews, loads their bitmaps in positionChildren, and builds the hit slots
 * through setState(STATE_IDLE). onTouchEvent only records the touch point and a pending flag. Each
 * onDraw paints the whole frame and then calls handleTap, which hit-tests the pending point
 * against input.slots, acts according to mode, and invalidates to request the next frame. The slot
 * order built by setState must match the index ranges handleTap checks.
 */
package com.drarelin.ngage;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LightingColorFilter;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;

import java.lang.ref.WeakReference;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;

public class Engagement extends View
{
	boolean			ready			= true;
	nGage				game;
	EngageClient	dashboard;
	SpriteAnimator	backdrop;
	/**
	 * Shared between onTouchEvent, which writes the touch point and pending flag, and handleTap,
	 * which reads them and the hit slots that setState fills.
	 */
	AdState			input;
	String			logTag			= "nGage";
	/**
	 * Guards the one-time setup so that a later size change keeps the first layout and sprites.
	 */
	boolean			initialized	= false;
	ProgressDialog	loadingDialog;
	int				viewWidth;
	int				viewHeight;
	/**
	 * View width over 960 and height over 640; every scaled position and size goes through
	 * scaleWidth and scaleHeight with these.
	 */
	private float	scaleX;
	private float	scaleY;

	AnimatedSprite		dialogFrame;
	AnimatedSprite		tierLine;
	AnimatedSprite[]	claimButtons;
	AnimatedSprite		closeButton;
	AnimatedSprite[]	playButtons;
	AnimatedSprite		plusBadge;
	AnimatedSprite		equalsBadge;
	AnimatedSprite		rewardBadge;
	AnimatedSprite		completedIcon;
	AnimatedSprite		helpIcon;
	AnimatedSprite		tierDivider;
	AnimatedSprite		missingHelpIcon;
	AnimatedSprite[]	appIcons;
	AnimatedSprite		redButton;
	AnimatedSprite		greenButton;
	AnimatedSprite		resetButton;
	int				padding;
	int				columnWidth;
	int				rowHeight;
	/**
	 * Read once at construction; toDp multiplies text sizes by it.
	 */
	final float		density	= getContext().getResources().getDisplayMetrics().density;
	int				topY;

	Paint titlePaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.LINEAR_TEXT_FLAG);
	Paint resetPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.LINEAR_TEXT_FLAG);
	Paint labelPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.LINEAR_TEXT_FLAG);
	Paint dialogTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.LINEAR_TEXT_FLAG);
	Paint whitePaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.LINEAR_TEXT_FLAG);
	Paint dimPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.LINEAR_TEXT_FLAG);
	Paint overlayPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.LINEAR_TEXT_FLAG);
	Paint subtitlePaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.LINEAR_TEXT_FLAG);
	Paint ovalPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.LINEAR_TEXT_FLAG);
	Paint highlightPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.LINEAR_TEXT_FLAG);
	Paint claimPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.LINEAR_TEXT_FLAG);
	Paint tintPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.LINEAR_TEXT_FLAG);
	Paint rightPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.LINEAR_TEXT_FLAG);
	RectF resetBounds;
	RectF claimBounds;

	/**
	 * Holds one of the STATE constants. handleTap branches on it, and onDraw draws the dialog
	 * layer only in STATE_DIALOG.
	 */
	int mode;
	final int STATE_IDLE = 0;
	final int STATE_DIALOG = 1;
	final int STATE_PROMPT = 2;

	/**
	 * Frame timing. frameDelta is the milliseconds since the previous frame, and elapsedTime adds
	 * these up from setup to count the reset timer down.
	 */
	long lastTime;
	int frameDelta;
	int elapsedTime;

	AnimatedSprite	dialogPanel;
	AnimatedSprite	closeIcon;
	AnimatedSprite	launchButton;
	/**
	 * Kept from the play tap that opened the launch dialog so that the dialog's launch slot knows
	 * which action to start and report.
	 */
	int				tappedApp;
	int				tappedAction;
	/**
	 * 0 selects the launch view with a Launch button. Any other value, and only 2 is set here,
	 * selects the info view with the missing-credits link.
	 */
	int				dialogMode;
	final int		ACTION_CLOSE	= 0;
	final int		ACTION_PLAY		= 1;
	final int		ACTION_CLAIM	= 2;
	final int		ACTION_HELP		= 3;
	/**
	 * Filled by wrapText and drawn line by line in the dialog, vertically centered against
	 * MAX_LINES.
	 */
	ArrayList<String>	messageLines			= new ArrayList<>();
	SpriteAnimator	pressRenderer;
	/**
	 * While true, handleTap invalidates at the end of every frame, which keeps onDraw running
	 * continuously.
	 */
	boolean			redrawEnabled	= true;
	final int		MAX_LINES		= 8;

	AnimatedSprite	cursor;
	/**
	 * Bounce state for the arrow. arrowOffset moves the arrow diagonally, and arrowTimer starts at
	 * -4000 so the arrow stays hidden for the first four seconds that it is marked visible.
	 */
	int				arrowOffset;
	boolean			arrowReversed;
	int				arrowTimer		= -4000;
	boolean			cursorVisible;
	/**
	 * Action row the highlight band and arrow point at, or -1 when selectNextClaimable finds
	 * nothing.
	 */
	int				selectedIndex;
	RectF			highlightRect;
	/**
	 * Height of the title band above dialogFrame. dialogTop is the frame's top minus this band.
	 */
	int				dialogExtraHeight;
	int				dialogTop;
	Paint backgroundPaint = new Paint();
	RectF dialogBounds;
	RectF dialogPanelBounds;

	/**
	 * Formats amounts with grouping separators, for example 12500 as 12,500 when the locale uses
	 * commas.
	 */
	NumberFormat	numberFormat	= new DecimalFormat("###,###,###");
	RectF			badgeBounds;

	/**
	 * Fetches the game singleton and its API object. AdState is created here so touch events can
	 * be stored before layout; its slots stay unset until setState runs, and handleTap checks for
	 * that.
	 */
	public Engagement(nGageActivity activity)
	{
		super(activity);
		game = nGage.getInstance();
		dashboard = game.api;

		input = new AdState(this.game);
	}

	/*
	 * (non-Javadoc)
	 * @see android.view.View#onSizeChanged(int, int, int, int)
	 */
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh)
	{
		super.onSizeChanged(w, h, oldw, oldh);

		// Setup waits for the first real size because every position derives from w and h. Order
		// matters: initViews creates the sprites, positionChildren loads their bitmaps, and
		// setState reads their bounds.
		if (!initialized)
		{
			game = nGage.getInstance();
			loadingDialog = new ProgressDialog(game.currentActivity);
			loadingDialog.setMessage("Loading...");
			loadingDialog.setCancelable(false);

			viewWidth = w;
			viewHeight = h;

			// For example, a 1920 by 1280 view gives 2.0 and 2.0, and a 1280 by 720 view gives
			// about 1.333 and 1.125.
			scaleX = viewWidth / 960.0f;
			scaleY = viewHeight / 640.0f;

			initViews();
			positionChildren();

			setState(STATE_IDLE);

			// Set here so that the first frameDelta measures from the end of setup and not from
			// zero.
			lastTime = System.currentTimeMillis();
			initialized = true;
		}

		// Runs on every size change, not only on the first.
		game.activityOpen = false;
		nGage.log("onSizeChanged Called");
	}

	/**
	 * Truncates toward zero, so 30 at scaleX 1.3333 gives 39.
	 */
	private int scaleWidth(int value)
	{
		return (int) (value * scaleX);
	}

	private int scaleHeight(int value)
	{
		return (int) (value * scaleY);
	}

	/**
	 * Requests the app and action icons through ImageLoader, each with a weak reference to its
	 * sprite and the sprite's resource id. The remaining sprites load their bundled bitmaps
	 * directly. It must run after initViews because it reads the sprites that initViews creates.
	 */
	private void positionChildren()
	{
		for (int i = 0; i < dashboard.apps.length; i++)
		{
			ImageLoader.loadImage(dashboard.apps[i].iconUrl, new WeakReference(appIcons[i]), appIcons[i].resId, false);
		}

		dialogFrame.loadBitmap();
		tierLine.loadBitmap();
		redButton.loadBitmap();
		greenButton.loadBitmap();
		closeButton.loadBitmap();

		for (int a = 0; a < dashboard.appCount; a++)
		{
			for (int i = 0; i < dashboard.actionsPerApp; i++)
			{
				// Play buttons are stored app by app. With 3 actions per app, app 2's action 1
				// sits at 2 * 3 + 1 = 7.
				int pos = (a * dashboard.actionsPerApp) + i;
				playButtons[pos].loadBitmap();
				ImageLoader.loadImage(dashboard.apps[a].actions[i].iconUrl, new WeakReference(playButtons[pos]), playButtons[pos].resId, false);
			}
		}

		plusBadge.loadBitmap();
		equalsBadge.loadBitmap();

		// The reward badge has no bundled bitmap and is fetched only when the first reward shows a
		// currency icon. onDraw checks the same flag before drawing it.
		if (dashboard.rewards[0].showCurrencyIcon == 1)
		{
			ImageLoader.loadImage(dashboard.rewards[0].imageUrl, new WeakReference(rewardBadge), 0, false);

		}
		completedIcon.loadBitmap();

		// The dialog close icon reuses the close button's bitmap instead of loading its own.
		closeIcon.bitmap = closeButton.bitmap;
		helpIcon.loadBitmap();
		missingHelpIcon.loadBitmap();
		tierDivider.loadBitmap();
		cursor.loadBitmap();
	}

	/**
	 * Replaces input.slots to match the new state and then stores the state. Idle slots are 0
	 * close, 1 help and 2 reset, then one per app icon, then one claim button per row, then all
	 * play buttons. With 4 apps and 3 actions, firstClaimSlot is 7, firstPlaySlot is 10, and the
	 * array holds 12 + 7 + 3 = 22 slots.
	 */
	final void setState(int state)
	{
		if (state == STATE_IDLE)
		{
			input.firstClaimSlot = 3 + dashboard.appCount;

			input.firstPlaySlot = input.firstClaimSlot + dashboard.actionsPerApp;

			input.slots = new Bounds[(dashboard.appCount * dashboard.actionsPerApp)
					+ (dashboard.actionsPerApp + dashboard.appCount) + 3]; // first 3 are close, help, reset

			input.slots[0] = new Bounds(closeButton);
			// Bounds take x, y, width and height. The help slot runs from the view's origin to 10
			// scaled units past the icon's bottom-right corner.
			input.slots[1] = new Bounds(0, 0, helpIcon.right() + scaleWidth(10), helpIcon.bottom() + scaleHeight(10)); // make it a bit bigger
																																																									// and easier to click
			input.slots[2] = new Bounds(resetButton);

			for (int k = 0; k < dashboard.appCount; k++)
				input.slots[3 + k] = new Bounds(appIcons[k]); // app icons

			for (int k = 0; k < dashboard.actionsPerApp; k++)
				input.slots[input.firstClaimSlot + k] = new Bounds(claimButtons[k]);

			// play buttons
			for (int a = 0; a < dashboard.appCount; a++)
			{
				for (int i = 0; i < dashboard.actionsPerApp; i++)
				{
					input.slots[input.firstPlaySlot + (a * dashboard.actionsPerApp) + i] = new Bounds(playButtons[(a * dashboard.actionsPerApp) + i]);
				}
			}

		}
		else if (state == STATE_PROMPT)
		{
			// Prompt mode keeps the idle slots. handleTap closes the screen as soon as the
			// backdrop is no longer visible.
			this.backdrop.start((byte) 3, 0);
		}
		else if (state == STATE_DIALOG)
		{
			this.dialogPanel.animator.start((byte) 5, 0);

			// In the info view, slot 1 stays null, so only the close icon (0) and the 100 by 100
			// scaled area at the panel's bottom-right corner (2), where the missing-credits icon
			// is drawn, respond to taps.
			if (dialogMode != 0 && dialogMode != 1) // info view
			{
				input.slots = new Bounds[3];
				input.slots[0] = new Bounds(closeIcon);

				int w = scaleWidth(100);
				int h = scaleHeight(100);
				input.slots[2] = new Bounds(this.dialogPanel.right() - w, this.dialogPanel.bottom() - h, w, h);

			} else // launch view
			{
				input.slots = new Bounds[2];
				input.slots[0] = new Bounds(closeIcon);
				input.slots[1] = new Bounds(launchButton);
			}

		}
		// The state is stored after the slots are replaced, so the next handleTap sees the
		// matching layout.
		this.mode = state;
	}

	/**
	 * Builds all paints and sprites. Later positions read earlier ones: the frame first, then the
	 * app icons, the tier line, the claim and play buttons and the plus badge. highlightRect and
	 * claimBounds are last. Reordering these steps would read unset positions.
	 */
	private void initViews()
	{
		backdrop = new SpriteAnimator(65);
		this.backdrop.start((byte) 5, 0);

		this.pressRenderer = new SpriteAnimator();
		topY = scaleHeight(74);

		titlePaint.setColor(Color.WHITE);
		titlePaint.setStrokeWidth(2);
		titlePaint.setTextAlign(Align.CENTER);
		titlePaint.setTextSize(this.toDp(19));
		titlePaint.setFlags(Paint.FAKE_BOLD_TEXT_FLAG);
		titlePaint.setAntiAlias(true);

		resetPaint.setColor(Color.RED);
		resetPaint.setTextAlign(Align.CENTER);
		resetPaint.setTextSize(this.toDp(15));
		resetPaint.setFlags(Paint.FAKE_BOLD_TEXT_FLAG);
		resetPaint.setAntiAlias(true);

		labelPaint.setColor(Color.BLACK);
		labelPaint.setTextAlign(Align.CENTER);
		labelPaint.setTextSize(this.toDp(13));
		labelPaint.setFlags(Paint.FAKE_BOLD_TEXT_FLAG);
		labelPaint.setAntiAlias(true);

		subtitlePaint.setColor(0xFF5E656B);
		subtitlePaint.setTextAlign(Align.CENTER);
		subtitlePaint.setTextSize(this.toDp(13));
		subtitlePaint.setFlags(Paint.FAKE_BOLD_TEXT_FLAG);
		subtitlePaint.setAntiAlias(true);

		dialogTextPaint.setColor(Color.BLACK);
		dialogTextPaint.setTextAlign(Align.CENTER);
		dialogTextPaint.setTextSize(this.toDp(17));
		dialogTextPaint.setFlags(Paint.FAKE_BOLD_TEXT_FLAG);
		dialogTextPaint.setAntiAlias(true);

		whitePaint.setColor(Color.WHITE);
		whitePaint.setTextAlign(Align.CENTER);
		whitePaint.setTextSize(this.toDp(17));
		whitePaint.setFlags(Paint.FAKE_BOLD_TEXT_FLAG);
		whitePaint.setAntiAlias(true);

		ovalPaint.setColor(Color.WHITE);
		ovalPaint.setStyle(Paint.Style.FILL_AND_STROKE);
		ovalPaint.setAntiAlias(true);

		dimPaint.setAlpha(63);

		overlayPaint.setAlpha(127);

		highlightPaint.setColor(0x668C7853);
		highlightPaint.setStyle(Paint.Style.FILL_AND_STROKE);
		highlightPaint.setAntiAlias(true);
		
		backgroundPaint.setColor(dashboard.navBarColorHex);
		backgroundPaint.setStyle(Paint.Style.FILL_AND_STROKE);
		backgroundPaint.setAntiAlias(true);

		rightPaint.setColor(Color.BLACK);
		rightPaint.setTextAlign(Align.RIGHT);
		rightPaint.setTextSize(this.toDp(13));
		rightPaint.setFlags(Paint.FAKE_BOLD_TEXT_FLAG);
		rightPaint.setAntiAlias(true);

		// Tints the launch renderer and claim paint with the reward button color, so the red
		// button bitmaps drawn with them take that color.
		setTint(pressRenderer.paint, dashboard.rewardBtnColorHex);
		setTint(claimPaint, dashboard.rewardBtnColorHex);

		dialogExtraHeight = scaleHeight(58);

		// dialogFrame
		dialogFrame = new AnimatedSprite(drawableId("aa_dialog_landscape_iphone"),
				scaleX, scaleY);
		// Centers the frame horizontally and, after shifting it down by half of the title band,
		// vertically. With a view 640 tall, a frame 500 tall and a band of 58, y is (640 - 500 +
		// 58) / 2 = 99 and dialogTop is 41.
		dialogFrame
				.setPosition((viewWidth - dialogFrame.size.x) / 2,
						(viewHeight - dialogFrame.size.y + dialogExtraHeight) / 2);
		dialogTop = dialogFrame.position.y - dialogExtraHeight;

		// The dialog panel uses the same image at 70% width and 60% height, centered in the view.
		dialogPanel = new AnimatedSprite(drawableId("aa_dialog_landscape_iphone"),
				scaleX * 0.7f, scaleY * 0.6f, (byte) 0);
		dialogPanel.setPosition((viewWidth - dialogPanel.size.x) / 2,
				(viewHeight - dialogPanel.size.y) / 2);
		dialogPanelBounds = new RectF(dialogPanel.position.x,
				dialogPanel.position.y, dialogPanel.right(), dialogPanel.bottom());

		closeIcon = new AnimatedSprite(drawableId("aa_pd_close_button"), scaleX,
				scaleY);
		// Makes the close icon straddle the panel's top-right corner, half its width past the
		// right edge and a third of its height above the top.
		closeIcon.setPosition(
				dialogPanel.right() - (closeIcon.size.x / 2),
				dialogPanel.position.y - closeIcon.size.y / 3);

		float buttonScale = scaleY * 1.1f;
		float buttonHeight = scaleY * 1.0f;

		launchButton = new AnimatedSprite(drawableId("aa_buttons_red"),
				buttonScale, buttonHeight,
				(byte) 0);
		launchButton.setPosition(
				dialogPanel.centerX() - launchButton.size.x / 2,
				dialogPanel.bottom() - closeIcon.size.y
						- scaleHeight(50));

		rowHeight = scaleHeight(130);

		int extraColumnWidth = 0;
		// Columns widen when there are fewer than four apps. With 3 apps missingApps is 4 - 3 =
		// 1, so columnWidth is 180 + 40 = 220 scaled units; 2 apps give 180 + 2 * 60 = 300. With
		// one app missingApps is 3 but no extra width is added, and with four it is 0.
		int missingApps = 4 - dashboard.appCount;
		if (missingApps == 1)
		{
			extraColumnWidth = scaleWidth(40) * missingApps;
		}
		else if (missingApps == 2)
		{
			extraColumnWidth = scaleWidth(60) * missingApps;
		}

		columnWidth = scaleWidth(180) + extraColumnWidth;

		// This local padding hides the padding field, which is set separately further down and
		// used by onDraw.
		int padding = scaleWidth(30); // sides of the popup frame
		// Each app below four shifts the grid right by 40 scaled units, so with 3 apps the grid
		// starts 30 + 40 = 70 units into the frame.
		int descriptionWidth = scaleWidth(40) * missingApps;
		int descriptionPadding = padding + descriptionWidth;

		appIcons = new AnimatedSprite[dashboard.appCount];
		for (int i = 0; i < appIcons.length; i++)
		{
			appIcons[i] = new AnimatedSprite(drawableId("aa_generic_appicon"),
					scaleY, buttonHeight, (byte) 0);
			// Columns run left to right, one columnWidth apart. At scale 1 with 3 apps, icon i
			// starts at the frame's x + 70 + 220 * i.
			appIcons[i].setPosition(dialogFrame.position.x + descriptionPadding
					+ (columnWidth * i), dialogTop + scaleHeight(65));
		}

		// Vertical position of the first row: below the icons, their labels and half a row.
		int tierLineAdj = appIcons[0].position.y + appIcons[0].size.y + (rowHeight / 2)
				+ (int) labelPaint.getTextSize() + scaleHeight(17);

		int tierLine = drawableId("aa_tier_line");
		this.tierLine = new AnimatedSprite(tierLine, scaleX * 0.95f, scaleY);
		// The tier line is 20 scaled units shorter for each missing app and starts at the first
		// icon's center, so the play buttons centered on it line up under the icons.
		this.tierLine.setSize(this.tierLine.size.x - (scaleWidth(20) * missingApps),
				this.tierLine.size.y);
		this.tierLine.setPosition(appIcons[0].centerX(), tierLineAdj
				- (this.tierLine.size.y / 2));
		// Same image, one column shorter. onDraw draws it at the tier line's x for rows without a
		// reward.
		tierDivider = new AnimatedSprite(tierLine, scaleX * 0.95f, scaleY);
		tierDivider.setSize(this.tierLine.size.x - columnWidth, this.tierLine.size.y);
		tierDivider.setPosition(this.tierLine.right(), this.tierLine.bottom());

		claimButtons = new AnimatedSprite[dashboard.actionsPerApp];
		for (int i = 0; i < claimButtons.length; i++)
		{
			claimButtons[i] = new AnimatedSprite(drawableId("aa_buttons_red"),
					buttonScale, buttonHeight,
					(byte) 0);
			// One claim button per row in the column after the last app, centered on that row's
			// tier line.
			claimButtons[i].setPosition(
					dialogFrame.position.x + descriptionPadding
							+ (columnWidth * appIcons.length),
					(this.tierLine.centerY() - (claimButtons[0].size.y / 2))
							+ (i * rowHeight));
		}

		closeButton = new AnimatedSprite(drawableId("aa_pd_close_button"), scaleY,
				scaleY);
		// Places the close button over the frame's top-right corner, a third of it past the right
		// edge.
		closeButton.setPosition(dialogFrame.position.x + dialogFrame.size.x
				- (closeButton.size.x * 2 / 3), dialogTop - closeButton.size.y / 4);

		playButtons = new AnimatedSprite[dashboard.actionsPerApp * dashboard.appCount];
		for (int a = 0; a < dashboard.appCount; a++)
		{
			for (int i = 0; i < dashboard.actionsPerApp; i++)
			{
				int pos = (a * dashboard.actionsPerApp) + i;
				playButtons[pos] = new AnimatedSprite(drawableId("aa_i_play"),
						scaleY, scaleY, (byte) 0);
				// Each play button is centered on the tier line's x plus a * columnWidth and on
				// the row's center plus i * rowHeight. All of them use the first button's size
				// because they share the image and scale.
				playButtons[pos].setPosition(this.tierLine.position.x
						- (playButtons[0].size.x / 2) + (a * columnWidth), this.tierLine
						.centerY() - (playButtons[0].size.y / 2) + (i * rowHeight));
			}
		}

		plusBadge = new AnimatedSprite(drawableId("aa_dialog_plus_badge"), scaleY,
				scaleY);
		equalsBadge = new AnimatedSprite(drawableId("aa_dialog_equals_badge"), scaleY,
				scaleY);
		// Placed half a column right of the first column, between the first two columns. onDraw
		// shifts it by column and row, and the last column shows the equals badge at the same
		// offset.
		plusBadge
				.setPosition(
						this.tierLine.position.x - (plusBadge.size.x / 2)
								+ (columnWidth / 2),
						this.tierLine.centerY() - (plusBadge.size.y / 2));

		// Has no bundled image; positionChildren may fetch one. Its x centers it over the claim
		// column, and onDraw supplies its y for each row.
		rewardBadge = new AnimatedSprite();
		rewardBadge.setSize(scaleWidth(60), scaleHeight(60));
		rewardBadge.setPosition(claimButtons[0].centerX() - rewardBadge.size.x / 2, 0);
		completedIcon = new AnimatedSprite(drawableId("aa_completed"), scaleY,
				scaleY);
		resetButton = new AnimatedSprite(drawableId("aa_buttons_red"), buttonScale,
				buttonHeight);
		resetBounds = new RectF();

		// Outside testing, the countdown box sits at the frame's top right and the reset button is
		// moved to the view's bottom-right corner. Touches inside the view then cannot land in its
		// slot.
		if (dashboard.testing == 0)
		{
			int pad = topY + scaleHeight(5);
			resetBounds.set(dialogFrame.right() - scaleWidth(180), pad,
					dialogFrame.right() - scaleWidth(5), pad + scaleHeight(60));
			resetButton.setPosition(viewWidth, viewHeight);
		}
		else
		{
			resetBounds.set(dialogFrame.right() - scaleWidth(195), dialogTop,
					dialogFrame.right() - scaleWidth(45), dialogTop + scaleHeight(60));
			// In testing, the reset button goes one row above the first claim button. resetPaint
			// then points at labelPaint, so the countdown is drawn in black.
			resetButton.setPosition(
					dialogFrame.position.x + descriptionPadding
							+ (columnWidth * appIcons.length),
					(this.tierLine.centerY() - resetButton.size.y / 2) - (rowHeight));

			resetPaint = labelPaint;
		}

		claimBounds = new RectF();
		// Covers the frame from its left edge to the plus badge's center, which is the first app's
		// column. onDraw dims it when showHighlight is 0.
		claimBounds.set(dialogFrame.position.x, topY, plusBadge.centerX(),
				dialogFrame.bottom());

		redButton = new AnimatedSprite(drawableId("aa_buttons_red"), buttonScale
				* 1.1f, buttonHeight, (byte) 0);
		greenButton = new AnimatedSprite(drawableId("aa_buttons_green"), buttonScale
				* 1.1f, buttonHeight, (byte) 0);
		this.padding = scaleWidth(10);
		helpIcon = new AnimatedSprite(drawableId("aa_help_icon"), scaleY, scaleY,
				(byte) 0);
		helpIcon.setPosition(dialogFrame.position.x + scaleWidth(10), dialogTop
				+ (topY / 2) - (helpIcon.size.y / 2) - scaleHeight(7));
		missingHelpIcon = new AnimatedSprite(drawableId("aa_help_icon"), scaleY,
				scaleY, (byte) 0);
		// Sits inside the panel's bottom-right corner, within the area that the info view's slot 2
		// covers.
		missingHelpIcon.setPosition(dialogPanel.right()
				- missingHelpIcon.size.x
				- scaleWidth(5),
				dialogPanel.bottom()
						- missingHelpIcon.size.y
						- scaleHeight(3));
		setTint(tintPaint, 0x6699ff);

		cursor = new AnimatedSprite(drawableId("aa_arrow"), scaleY, scaleY);
		// Must follow the creation of the cursor and play buttons, because the cursor is placed on
		// a play button's center.
		selectNextClaimable();

		// Horizontal span of the row highlight, from 50 units left of the first icon to past the
		// last equals badge. onDraw sets its top and bottom for each frame.
		highlightRect = new RectF(appIcons[0].position.x - scaleWidth(50), 0,
				plusBadge.position.x
						+ ((dashboard.appCount - 1) * columnWidth)
						+ equalsBadge.size.x + scaleWidth(20), 0);

		// Rounded band behind the title, filled with the nav bar color, covering the title band
		// plus 10 scaled units.
		dialogBounds = new RectF(dialogFrame.position.x,
				dialogTop, 
				dialogFrame.position.x + dialogFrame.size.x,
				dialogTop + dialogExtraHeight + scaleHeight(10));
		badgeBounds = new RectF();
	}

	/**
	 * Scans row by row, with actions in the outer loop and apps in the inner loop, for the first
	 * action of type 1 that is not completed, and moves the cursor there. When showArrow is 0, the
	 * ring creator's column is skipped in the first pass and checked only after all other columns.
	 * If no app matches ringCreatorAppId, ringPos stays 0 and column 0 is checked a second time.
	 * The method falls through to hide the cursor only when nothing matches or the cursor does not
	 * exist yet.
	 */
	final void selectNextClaimable()
	{
		if (cursor != null)
		{
			int ringPos = 0;
			if (dashboard.showArrow == 0)
			{
				for (int i = 0; i < dashboard.actionsPerApp; i++)
				{
					for (int a = 0; a < dashboard.appCount; a++)
					{
						if (dashboard.apps[a].id == dashboard.ringCreatorAppId)
						{
							ringPos = a;
						}
						else
						{
							int pos = (a * dashboard.actionsPerApp) + i;
							if (dashboard.apps[a].actions[i].type == 1 && dashboard.apps[a].actions[i].completed != 1)
							{
								moveCursor(i, pos);
								return;
							}
						}
					}
				}

				// the ring creator's own actions are checked last
				for (int i = 0; i < dashboard.actionsPerApp; i++)
				{
					int pos = (ringPos * dashboard.actionsPerApp) + i;
					if (dashboard.apps[ringPos].actions[i].type == 1 && dashboard.apps[ringPos].actions[i].completed != 1)
					{
						moveCursor(i, pos);
						return;
					}
				}
			}
			else
			{
				for (int i = 0; i < dashboard.actionsPerApp; i++)
				{
					for (int a = 0; a < dashboard.appCount; a++)
					{
						int pos = (a * dashboard.actionsPerApp) + i;
						if (dashboard.apps[a].actions[i].type == 1 && dashboard.apps[a].actions[i].completed != 1)
						{
							moveCursor(i, pos);
							return;
						}
					}
				}
			}
		} // end if (cursor != null)

		cursorVisible = false;
		selectedIndex = -1;
	} // end selectNextClaimable()

	/**
	 * selectedIndex is the action row, not the play button index. The arrow's top-left corner is
	 * placed one arrow height above the play button's center. Visibility is only switched on here,
	 * and only when showArrow is 1.
	 */
	private void moveCursor(int i, int pos)
	{
		selectedIndex = i;
		cursor.setPosition(playButtons[pos].centerX(),
				playButtons[pos].centerY() - cursor.size.y);
		if (dashboard.showArrow == 1)
		{
			cursorVisible = true;
		}
	}

	/**
	 * Paints everything between backdrop.update and backdrop.end, then handles the pending tap. A
	 * tap therefore acts in the frame after the one it was recorded in.
	 */
	@Override
	protected void onDraw(Canvas canvas)
	{
		super.onDraw(canvas);

		// While data refreshes, only the text is drawn. The method returns before handleTap, so
		// pending taps wait, and this path requests no further frame.
		if (this.game.refreshData)
		{
			canvas.drawText("Loading...", this.viewWidth / 2, this.viewHeight / 2, whitePaint);
			return;
		}

		frameDelta = (int) (System.currentTimeMillis() - lastTime);
		lastTime = System.currentTimeMillis();
		elapsedTime += frameDelta;

		this.backdrop.update(canvas, null, dialogFrame.position.x,
				dialogFrame.position.y, dialogFrame.size.x, dialogFrame.size.y);

		canvas.drawRoundRect(dialogBounds, scaleHeight(10), scaleHeight(10), backgroundPaint);
		this.dialogFrame.draw(canvas);

		canvas.drawText(
				"Play Every Day - Get Free VIP Rewards!",
				viewWidth / 2, scaleHeight(60), titlePaint);

		if (dashboard.testing != 1) canvas.drawRoundRect(resetBounds, scaleHeight(10), scaleHeight(10), dimPaint);

		if (dashboard.showHighlight == 0)
		{
			canvas.drawRoundRect(claimBounds, scaleHeight(5), scaleHeight(5), dimPaint);
		}

		// Puts the band on the selected row, with its top aligned to that row's claim button and
		// one rowHeight tall.
		if (selectedIndex != -1 && dashboard.showHighlight == 1)
		{
			int cursorY = tierLine.centerY() - claimButtons[0].size.y / 2 + (selectedIndex * rowHeight);
			this.highlightRect.top = cursorY;
			this.highlightRect.bottom = cursorY + rowHeight;
			canvas.drawRoundRect(highlightRect, scaleHeight(15), scaleHeight(15),
					highlightPaint);
		}

		int y = (int) (resetBounds.top + labelPaint.getTextSize());

		canvas.drawText("Resets In", resetBounds.centerX(), y, labelPaint);

		y = (int) (y + resetPaint.getTextSize());

		// The countdown is secondsLeft minus the whole seconds since setup. 93784 shows as 1d 2h
		// 3m 4s, and the day part is dropped when it is 0. Once the time passes zero the parts
		// become negative; -5 shows as 0h 0m -5s.
		int seconds = game.api.secondsLeft;
		seconds -= elapsedTime / 1000;

		int days = seconds / (60 * 60 * 24);
		int hours = seconds % (60 * 60 * 24) / (60 * 60);
		int minutes = seconds % (60 * 60 * 24) % (60 * 60) / 60;
		seconds = seconds % (60 * 60 * 24) % (60 * 60) % 60;

		String resetTime = days > 0 ? (days + "d " + hours + "h " + minutes + "m " + seconds + "s")
				: (hours + "h " + minutes + "m " + seconds + "s");
		canvas.drawText(resetTime, resetBounds.centerX(), y, resetPaint);

		helpIcon.draw(canvas);

		// The testing reset button is drawn padding units left of its slot, which stays at the
		// sprite's own position.
		if (dashboard.testing == 1)
		{
			greenButton.drawAt(canvas, resetButton.position.x - padding, resetButton.position.y, backdrop.paint);
			canvas.drawText("Reset", resetButton.centerX() - padding, resetButton.centerY() + (this.titlePaint.getTextSize() / 2), this.titlePaint);
			canvas.drawText("Testing Mode", resetButton.centerX() - padding, resetButton.position.y - scaleHeight(5), this.labelPaint);
		} // end testing mode

		for (int a = 0; a < dashboard.appCount; a++)
		{
			// Every label uses the first icon's bottom, so all column labels share one baseline.
			y = appIcons[0].bottom() + (int) labelPaint.getTextSize();
			appIcons[a].drawAnimated(canvas);
			if (a == 0)
			{
				canvas.drawText("This App", appIcons[a].centerX(), y, labelPaint);
			}
			else
			{
				canvas.drawText(dashboard.apps[a].name, appIcons[a].centerX(), y, labelPaint);
			}

			for (int i = 0; i < dashboard.actionsPerApp; i++)
			{
				int pos = (a * dashboard.actionsPerApp) + i;

				// The claim column is drawn once per row, during the first app's pass.
				if (a == 0)
				{
					// A row worth no currency gets the shorter divider and no claim button, label
					// or reward.
					if (dashboard.rewards[i].currencyAmount == 0)
					{
						tierDivider.drawAt(canvas, tierLine.position.x, this.tierLine.position.y + (i * rowHeight), backdrop.paint);
					}
					else // dashboard.rewards[i].currencyAmount != 0
					{
						this.tierLine.drawAt(canvas, this.tierLine.position.x, this.tierLine.position.y + (i * rowHeight), backdrop.paint);
						canvas.drawText(dashboard.rewards[i].tier + " Reward", claimButtons[0].centerX() - (padding / 2),
								claimButtons[0].position.y - scaleHeight(5) + (i * rowHeight), labelPaint);

						if (dashboard.rewards[i].claimed == 1)
						{
							this.completedIcon.drawAt(canvas, claimButtons[i].centerX() - (this.completedIcon.size.x / 2), claimButtons[i].centerY() - (this.completedIcon.size.y / 2), backdrop.paint);
						}
						else
						{
							// drawWithAnimator opens the button's animation, and animator.end
							// below closes it, so the button face and its text are drawn inside
							// it.
							this.claimButtons[i].drawWithAnimator(canvas);

							int textOffset = claimButtons[i].centerY() - scaleHeight(10);

							if (dashboard.rewards[i].readyToClaim == 1)
							{
								greenButton.drawAt(canvas, claimButtons[i].position.x - padding, claimButtons[i].position.y, backdrop.paint);

								// Amounts above 9999 drop the Claim prefix: 12500 shows as 12,500
								// followed by the label, while 5000 shows as Claim 5,000 followed
								// by the label.
								if (dashboard.rewards[i].currencyAmount > 9999)
								{
									canvas.drawText(numberFormat.format(dashboard.rewards[i].currencyAmount) + " " + dashboard.currencyLabel, claimButtons[i]
											.centerX(),
											textOffset, whitePaint);
								}
								else
								{
									canvas.drawText("Claim " + numberFormat.format(dashboard.rewards[i].currencyAmount) + " " + dashboard.currencyLabel, claimButtons[i]
											.centerX(),
											textOffset, whitePaint);
								}
							} // end if claimable
							else
							{
								// Rows not yet claimable draw the red button through claimPaint
								// and show the reward's currencyInfo instead of the currency
								// label.
								redButton.drawAt(canvas, claimButtons[i].position.x - padding, claimButtons[i].position.y, claimPaint);

								canvas.drawText(numberFormat.format(dashboard.rewards[i].currencyAmount) + " " + dashboard.rewards[i].currencyInfo,
										claimButtons[i].centerX(), textOffset, whitePaint);
							}

							// The first reward's flag decides this for every row, matching
							// positionChildren, which loads the badge only when that flag is 1.
							if (dashboard.rewards[0].showCurrencyIcon == 1)
							{
								this.rewardBadge.drawAt(canvas, this.rewardBadge.position.x, textOffset, backdrop.paint);
							}
							else
							{
								canvas.drawText(dashboard.apps[0].currencyName, this.rewardBadge.centerX(),
									textOffset + this.subtitlePaint.getTextSize() + scaleHeight(13),
									whitePaint);
							}

							claimButtons[i].animator.end(canvas);
						} // end else claimButtons[i].
					} // end if dashboard.rewards[i].currencyAmount != 0
				}// end totals row

				canvas.drawText(dashboard.apps[a].actions[i].customActionName,
						playButtons[pos].centerX(),
						playButtons[pos].bottom() + labelPaint.getTextSize(),
						subtitlePaint);
				// Type 0 actions and completed actions show the completed mark. Others show the
				// play button and, when more than one count is required, a progress badge such as
				// 2/5 in a white oval centered on the button's right edge, 25 scaled units above
				// its bottom.
				if (dashboard.apps[a].actions[i].type == 0 || dashboard.apps[a].actions[i].completed == 1)
				{
					this.completedIcon.drawAt(canvas, playButtons[pos].position.x, playButtons[pos].position.y, backdrop.paint);

				}
				else
				{
					this.playButtons[pos].drawAnimated(canvas);
					if (dashboard.apps[a].actions[i].countRequired > 1)
					{
						int badgeCY = playButtons[pos].bottom() - scaleHeight(25);
						// The oval's half-width is half the text's width plus 4 scaled units.
						int badgeRadius = measureText(labelPaint, dashboard.apps[a].actions[i].countCurrent + "/" + dashboard.apps[a].actions[i].countRequired) / 2
								+ scaleWidth(4);

						badgeBounds.set(playButtons[pos].right() - badgeRadius, badgeCY - labelPaint.getTextSize() * 0.7f, playButtons[pos].right()
								+ badgeRadius,
								badgeCY + labelPaint.getTextSize());
						
						canvas.drawOval(badgeBounds, ovalPaint);

						canvas.drawText(dashboard.apps[a].actions[i].countCurrent + "/" + dashboard.apps[a].actions[i].countRequired,
								playButtons[pos].right(),
								badgeCY + labelPaint.getTextSize() / 2, labelPaint);
					}
				}

				// Plus signs go between columns. The last column gets an equals sign only in rows
				// that carry a reward.
				if (a < dashboard.appCount - 1) // render plus signs
				{
					this.plusBadge.drawAt(canvas, plusBadge.position.x + (a * columnWidth), plusBadge.position.y
							+ (i * rowHeight), backdrop.paint);
				}
				else if (dashboard.rewards[i].currencyAmount != 0) // render totals equals
														// badge
				{
					this.equalsBadge.drawAt(canvas,
							plusBadge.position.x + (a * columnWidth), plusBadge.position.y + (i * rowHeight), backdrop.paint);
				}
			} // end of actions
		} // end of appheader

		if (cursorVisible)
		{

			// While the arrow is visible, arrowTimer grows by the frame time and the arrow stays
			// hidden while it is negative. After that, each frame moves the offset 4 scaled units
			// between 0 and 70, shifting the arrow up and right and back. Past 4000 ms, when the
			// offset is heading back toward 0, the timer resets to -4000 for another hidden pause.
			// The offset starts at 0, so the first drawn frame only flips the direction.
			arrowTimer += frameDelta;

			if (arrowTimer > 0)
			{
				if (!arrowReversed)
				{
					if (arrowOffset > 0)
					{
						arrowOffset -= scaleHeight(4);
					}
					else
					{
						arrowReversed = !arrowReversed;
					}

				}
				else
				{
					if (arrowOffset < scaleHeight(70))
					{
						arrowOffset += scaleHeight(4);
					}
					else
					{
						arrowReversed = !arrowReversed;
					}
				}
				cursor.drawAt(canvas, cursor.position.x + arrowOffset, cursor.position.y - arrowOffset, backdrop.paint);

				if (arrowTimer > 4000 && !arrowReversed) arrowTimer = -4000;
			}
		}

		// close button
		closeButton.draw(canvas);

		// The dialog draws over everything else: a translucent fill, the panel, a white rounded
		// card and its text.
		if (mode == STATE_DIALOG)
		{
			// partially transparent backdrop
			canvas.drawRect(0f, 0f, viewWidth, viewHeight,
					overlayPaint);
			dialogPanel.drawWithAnimator(canvas);
			canvas.drawRoundRect(dialogPanelBounds, scaleWidth(10), scaleWidth(10),
					whitePaint);

			// close button
			closeIcon.draw(canvas);

			y = dialogPanel.position.y + scaleHeight(80);
			if (messageLines.size() > 0)
			{
				// Shorter texts are pushed down by half of the unused lines. The division is done
				// on integers, so 3 lines give (8 - 3) / 2 = 2 line heights. Texts longer than
				// MAX_LINES start at the top.
				if (messageLines.size() <= MAX_LINES)
				{
					y += (MAX_LINES - messageLines.size()) / 2
							* dialogTextPaint.getTextSize();
				}
			}

			for (int i = 0; i < messageLines.size(); i++)
			{
				// paragraph
				canvas.drawText(messageLines.get(i),
						dialogPanel.centerX(),
						y + (dialogTextPaint.getTextSize() * i),
						dialogTextPaint);
			}

			// The launch view draws the red button through the tinted press renderer. The info
			// view draws right-aligned missing-credits text ending at the help icon, and the icon
			// itself through tintPaint.
			if (dialogMode == 0)
			{
				pressRenderer.update(canvas, redButton.bitmap,
						launchButton.position.x, launchButton.position.y,
						launchButton.size.x, launchButton.size.y);

				canvas.drawText("Launch", launchButton.centerX(), launchButton.centerY()
						+ (this.dialogTextPaint.getTextSize() / 2), whitePaint);

				pressRenderer.end(canvas);
			}
			else
			{
				canvas.drawText("Missing " + dashboard.apps[0].currencyName + "?",
						missingHelpIcon.position.x,
						missingHelpIcon.centerY() + (this.rightPaint.getTextSize() / 2), rightPaint);

				if (missingHelpIcon.bitmap != null)
				{
					canvas.drawBitmap(missingHelpIcon.bitmap, missingHelpIcon.position.x, missingHelpIcon.position.y, this.tintPaint);
				}

			}

			dialogPanel.animator.end(canvas);
		}

		// draw the page
		backdrop.end(canvas);

		// Taps are handled once per drawn frame, after drawing, and handleTap also requests the
		// next frame.
		handleTap();

	}// end onDraw

	private void handleTap()
	{
		// Sets the tap's ready flag on input while the tap is pending.
		if (input.pending) input.ready = true;

		// MIN_VALUE means no slot was hit, and it matches no branch below.
		int touchedId = Integer.MIN_VALUE;

		if (input.pending && input.slots != null)
		{
			// The first slot that holds the point wins. Slots include their left and top edges but
			// exclude their right and bottom edges.
			for (int i = 0; i < input.slots.length; i++)
			{
				if (input.slots[i] != null)
				{
					Bounds area = input.slots[i];
					if (input.touchX >= area.x
							&& input.touchY >= area.y
							&& input.touchX < area.x + area.width
							&& input.touchY < area.y
									+ area.height)
					{
						touchedId = i;
						break;
					}
				}
			}
		}

		// In idle mode, taps are ignored while the backdrop is visible. input is still reset at
		// the end either way.
		if (mode == STATE_IDLE && !backdrop.visible)
		{
			// The close button leads to prompt mode, which closes the screen once the backdrop is
			// no longer visible.
			if (touchedId == 0)
			{
				setState(STATE_PROMPT);
			}
			else if (touchedId == 1)
			{
				dialogMode = 2;
				wrapText(dialogTextPaint, dashboard.info);
				setState(STATE_DIALOG);
			}
			else if (touchedId >= 3 && touchedId < 3 + appIcons.length)
			{
				// appHeader
				int i = touchedId - 3;
				// Apps without a bundleId ignore taps. The first app closes this screen. Other
				// apps go through launchOrLink, whose 1 or 0 result is reported with the app's
				// first action's ids.
				if (dashboard.apps[i].bundleId != null)
				{
					appIcons[i].animator.start((byte) 2, 0);

					int openState = 1;
					if (i == 0)
					{
						closeScreen();
					}
					else
					{
						openState = launchOrLink(dashboard.apps[i].platform, dashboard.apps[i].bundleId, dashboard.apps[i].appUrl);
					}

					dashboard.sendTapAsync(dashboard.apps[i].actions[0].advertiserAppId, dashboard.apps[i].campaignId, dashboard.apps[i].actions[0].achievementSetActionId, dashboard.apps[i].actions[0].actionTypeId, dashboard.apps[i].actions[0].id, openState);
				}
			} // end else appHeader True
			else if (touchedId >= input.firstPlaySlot
					&& touchedId < input.firstPlaySlot + playButtons.length)
			{
				// With 3 actions per app, play index 7 gives app 7 / 3 = 2 and action 7 % 3 = 1.
				int i = touchedId - input.firstPlaySlot;
				tappedApp = i / dashboard.actionsPerApp;
				tappedAction = i % dashboard.actionsPerApp;

				playButtons[i].animator.start((byte) 2, 0);

				// Action 0 of every app never opens the description dialog and launches straight
				// away. Every action does the same when showActionDialog is 0. tappedApp and
				// tappedAction are kept for the dialog's launch slot.
				if (tappedAction != 0 && dashboard.showActionDialog != 0)
				{
					dialogMode = 0;
					wrapText(dialogTextPaint,
							dashboard.apps[tappedApp].actions[tappedAction].description);
					setState(STATE_DIALOG);

				}
				else
				{
					// The first app closes the screen. Otherwise a non-empty appUrl is launched,
					// or failing that the action's directFeedUrl, provided bundleId is set or the
					// action is not completed. The tap is reported only when directFeedUrl is
					// empty, so directFeedUrl must not be null here.
					int launchState = 1;

					if (tappedApp == 0)
					{
						closeScreen();
					}
					else
					{
						if (dashboard.apps[tappedApp].appUrl != null
								&& !dashboard.apps[tappedApp].appUrl.equals(""))
						{
							launchState = launchOrLink(dashboard.apps[tappedApp].platform, dashboard.apps[tappedApp].bundleId, dashboard.apps[tappedApp].appUrl);
						}
						else if (dashboard.apps[tappedApp].bundleId != null
								|| dashboard.apps[tappedApp].actions[tappedAction].completed == 0)
						{
							launchState = launchOrLink(dashboard.apps[tappedApp].platform, dashboard.apps[tappedApp].bundleId, dashboard.apps[tappedApp].actions[tappedAction].directFeedUrl);
						}
					}
					if (dashboard.apps[tappedApp].actions[tappedAction].directFeedUrl.equals(""))
					{
						dashboard.sendTapAsync(dashboard.apps[tappedApp].actions[tappedAction].advertiserAppId, dashboard.apps[tappedApp].actions[tappedAction].campaignId, dashboard.apps[tappedApp].actions[tappedAction].achievementSetActionId, dashboard.apps[tappedApp].actions[tappedAction].actionTypeId, dashboard.apps[tappedApp].actions[tappedAction].id, launchState);
					}
				}

			} // end else it's an action
			else if (touchedId >= input.firstClaimSlot
					&& touchedId < input.firstClaimSlot + claimButtons.length)
			{
				// Rows worth no currency ignore taps. A claimed row shows a notice. A claimable
				// row starts ClaimRewardTask on its own thread with the reward id and row. Any
				// other row lists what is still needed.
				int i = touchedId - input.firstClaimSlot;

				// totals row
				if (dashboard.rewards[i].currencyAmount != 0)
				{
					claimButtons[i].animator.start((byte) 2, 0);

					if (dashboard.rewards[i].claimed == 1)
					{
						dialogMode = 2;
						wrapText(dialogTextPaint,
								dashboard.rewards[i].tier + " reward has been claimed.");
						setState(STATE_DIALOG);
					}
					else if (dashboard.rewards[i].readyToClaim == 1)
					{
						new Thread(
								new ClaimRewardTask(dashboard, dashboard.rewards[i].id, i)).start();
					}
					else // list what is still needed for the reward
					{
						dialogMode = 2;
						StringBuffer buffer = new StringBuffer("To get your "
								+ dashboard.rewards[i].tier + " reward of " + dashboard.rewards[i].currencyAmount
								+ " " + dashboard.apps[0].currencyName + " you must:\n");

						// Adds one numbered line per app with that app's action description for
						// this row. wrapText turns each newline into a line break, so the double
						// newline leaves an empty line after the heading.
						for (int a = 0; a < dashboard.apps.length; a++)
						{
							buffer.append("\n" + (a + 1) + ". "
									+ dashboard.apps[a].actions[i].description);
						}

						wrapText(dialogTextPaint, buffer.toString());
						setState(STATE_DIALOG);
					}
				} // end if totals row
			}
			else if (touchedId == 2)
			{
				// The reset runs on its own thread so the draw thread does not wait on it.
				new Thread(new ResetDeviceTask(dashboard)).start();
			}

		} // end if STATE_IDLE
		else if (mode == STATE_PROMPT)
		{
			// Prompt mode needs no tap; it closes the screen as soon as the backdrop is no longer
			// visible.
			if (!backdrop.visible)
			{
				closeScreen();
			}
		} // end if STATE_PROMPT
		else if (mode == STATE_DIALOG)
		{
			// touchedId 1 only occurs in the launch view. It reuses tappedApp and tappedAction from the
			// play tap that opened the dialog, and it launches the app's own url rather than the
			// action's.
			if (touchedId == 0)
			{
				// Returning to idle rebuilds the grid's slots, which the dialog's slots had
				// replaced.
				setState(STATE_IDLE);
			}
			else if (touchedId == 1)
			{
				// Starts the launch button's press animation. The first app closes the screen;
				// other apps open their appUrl through launchOrLink.
				pressRenderer.start((byte) 2, 0);
				int launchState = 1;

				if (tappedApp == 0)
				{
					closeScreen();
				}
				else
				{
					launchState = launchOrLink(dashboard.apps[tappedApp].platform, dashboard.apps[tappedApp].bundleId, dashboard.apps[tappedApp].appUrl);
				}

				dashboard.sendTapAsync(dashboard.apps[tappedApp].actions[tappedAction].advertiserAppId, dashboard.apps[tappedApp].actions[tappedAction].campaignId, dashboard.apps[tappedApp].actions[tappedAction].achievementSetActionId, dashboard.apps[tappedApp].actions[tappedAction].actionTypeId, dashboard.apps[tappedApp].actions[tappedAction].id, launchState);

			}
			else if (touchedId == 2)
			{
				// Only the info view has a slot 2, the missing-credits corner.
				sendSupportEmail();
			}

		}// end if STATE_DIALOG

		// Runs after every frame, whether or not a tap was handled, and the invalidate below keeps
		// the onDraw and handleTap loop going.
		input.reset();
		if (redrawEnabled) this.invalidate();
	}

	/**
	 * Greedy word wrap into messageLines. Characters build up a word, a space adds the word to the
	 * current line after flushing the line if line plus word would reach the panel width minus 20
	 * scaled units, and a newline ends the line. For example, one two with room to spare becomes
	 * the single line one two. A word longer than the limit is never split, and empty text
	 * produces one empty line.
	 */
	final void wrapText(Paint paint, String text)
	{
		StringBuffer buffer = new StringBuffer(text);
		StringBuffer word = new StringBuffer();
		StringBuffer string = new StringBuffer();

		messageLines.clear();

		int padding = scaleWidth(20);

		for (int i = 0; i < buffer.length(); i++)
		{
			if (buffer.charAt(i) == '\n')
			{
				// At a newline, a word that does not fit with the current line becomes its own
				// line after it.
				if (measureText(paint, string.toString() + " " + word.toString()) >= dialogPanel.size.x
						- padding)
				{
					messageLines.add(string.toString());
					string.delete(0, string.length());
					messageLines.add(word.toString());
					word.delete(0, word.length());
				}
				else
				{
					messageLines.add(string.toString() + word.toString());
					string.delete(0, string.length());
					word.delete(0, word.length());
				}
			}
			else if (buffer.charAt(i) == ' ')
			{
				if (measureText(paint, string.toString() + " " + word.toString()) >= dialogPanel.size.x
						- padding)
				{
					messageLines.add(string.toString());
					string.delete(0, string.length());
				}

				string.append(word + " ");
				word.delete(0, word.length());
			}
			else
			{
				word.append(buffer.charAt(i));
			}
		}

		// Flushes whatever is left after the last character, with the same fit test.
		if (measureText(paint, string.toString() + " " + word.toString()) >= dialogPanel.size.x
				- padding)
		{
			messageLines.add(string.toString());
			messageLines.add(word.toString());
		}
		else
		{
			messageLines.add(string.toString() + word.toString());
		}
	}

	/**
	 * Recycles every sprite bitmap, detaches this view from the root layout and finishes the
	 * activity. Callers keep running after it returns; for example, handleTap still sends its tap
	 * report, resets input and invalidates.
	 */
	private void closeScreen()
	{
		for (int i = 0; i < appIcons.length; i++)
			appIcons[i].recycle();

		dialogFrame.recycle();
		tierLine.recycle();
		redButton.recycle();
		greenButton.recycle();
		closeButton.recycle();

		for (int a = 0; a < this.dashboard.appCount; a++)
		{
			for (int i = 0; i < this.dashboard.actionsPerApp; i++)
			{
				int pos = (a * dashboard.actionsPerApp) + i;
				playButtons[pos].recycle();
			}
		}
		plusBadge.recycle();
		equalsBadge.recycle();
		rewardBadge.recycle();
		completedIcon.recycle();
		closeIcon.recycle();
		helpIcon.recycle();
		missingHelpIcon.recycle();
		tierDivider.recycle();
		cursor.recycle();

		game.rootLayout.removeView(game.engagement);
		game.currentActivity.finish();
	}

	/**
	 * Returns 1 only when an installed package's launch intent was started, and 0 in every other
	 * case. A null package means a web link, opened only when url is non-empty. An uninstalled
	 * package opens url if given, otherwise the store page chosen by store. Exceptions are printed
	 * and give 0. url must not be null on the paths that compare it.
	 */
	private int launchOrLink(String store, String packageName, String url)
	{
		PackageManager manager = game.currentActivity.getPackageManager();
		try
		{
			if (packageName == null) // web link
			{
				if (!url.equals("")) game.openLink(url);

				return 0;
			}

			Intent launchIntent = manager.getLaunchIntentForPackage(packageName);

			if (launchIntent == null) // not installed
			{
				if (!url.equals(""))
				{
					game.openLink(url);
					return 0;
				}
				else
				{
					if (store.equals("amazon"))
					{
						game.openLink("amzn://apps/android?p=" + packageName);
					}
					else
					{
						game.openLink("market://details?id=" + packageName);
					}
					return 0;
				}
			}

			launchIntent.addCategory(Intent.CATEGORY_LAUNCHER);
			game.currentActivity.startActivity(launchIntent);
			return 1;
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return 0;
	}

	/**
	 * Returning true keeps the later MOVE and UP events of the gesture coming. Only ACTION_DOWN
	 * marks a tap pending; MOVE and UP just update the point, so the hit test uses wherever the
	 * finger is at the next draw.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		if (event.getAction() == MotionEvent.ACTION_DOWN
				|| event.getAction() == MotionEvent.ACTION_MOVE)
		{
			input.touchX = (int) event.getX();
			input.touchY = (int) event.getY();
			input.selected = event.getAction();

			if (event.getAction() == MotionEvent.ACTION_DOWN)
			{
				input.pending = true;
			}
		}
		else if (event.getAction() == MotionEvent.ACTION_UP)
		{
			input.touchX = (int) event.getX();
			input.touchY = (int) event.getY();
			input.selected = event.getAction();
			nGage.log("Key X: " + input.touchX + " Key Y: " + input.touchY);
		}

		return true;
	}

	/**
	 * Scales a size by display density and by the screen diagonal in inches over 5. A value of 13
	 * at density 2 on a 5-inch screen gives (int)(13 * 2 * 5 / 5 + 0.5) = 26.
	 */
	private int toDp(int value)
	{
		DisplayMetrics metrics = new DisplayMetrics();
		game.currentActivity.getWindowManager().getDefaultDisplay().getMetrics(metrics);

		double inches = Math.sqrt(Math.pow(metrics.widthPixels / metrics.xdpi, 2) + Math.pow(metrics.heightPixels / metrics.ydpi, 2));

		return (int) (value * density * inches / 5 + 0.5);
	}

	/**
	 * Returns the width in whole pixels of the text's tight bounds, which can differ slightly from
	 * the advance width Paint.measureText reports.
	 */
	private static int measureText(Paint paint, String text)
	{
		Rect bounds = new Rect();
		paint.getTextBounds(text, 0, text.length(), bounds);
		return bounds.width();
	}

	/**
	 * The LightingColorFilter multiplies each channel by the matching channel of color over 255
	 * and adds 1 to the blue channel.
	 */
	private static void setTint(Paint paint, int color)
	{
		paint.setColorFilter(new LightingColorFilter(color, 1));
	}

	/**
	 * Opens a send chooser whose body lists each app's name, the user id and the two device ids
	 * from dashboard, followed by a prompt for the reason. Exceptions, such as no matching app,
	 * are printed and ignored.
	 */
	private void sendSupportEmail()
	{
		try
		{
			Intent sendIntent = new Intent(Intent.ACTION_SEND);
			String body = "";
			for (int i = 0; i < dashboard.apps.length; i++)
			{
				body += "App " + (i + 1) + " Name:" + dashboard.apps[i].name + "\n";
			}
			sendIntent.setType("text/plain");
			sendIntent.putExtra(Intent.EXTRA_EMAIL, new String[] { "support@studio.example" });
			sendIntent.putExtra(Intent.EXTRA_SUBJECT, "AppEngage Missing Credits");
			sendIntent.putExtra(Intent.EXTRA_TEXT,
					"********************************\n" +
							body
							+ "User ID:" + game.openUdid + "\n" +
							"ID1:" + dashboard.getImei() + "\n" +
							"ID2:" + dashboard.getMacAddress() + "\n" +
							"********Do Not Change Above*****\n\n" +
							"Please specify the reason for your inquiry and the Reward Type (Bronze, Silver, Gold):\n");
			game.currentActivity.startActivity(Intent.createChooser(sendIntent, "Send mail..."));
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}


	/**
	 * Looks up a drawable by name in the current activity's package. getIdentifier returns 0 when
	 * no drawable has that name.
	 */
	private int drawableId(String name)
	{
		return getResources().getIdentifier(name, "drawable",
				game.currentActivity.getPackageName());
	}

}
