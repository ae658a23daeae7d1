/*
 * Draws one document's download status. A downloaded or downloadable document gets a bitmap, and a
 * downloading document gets a progress ring with a square in the middle. The view observes the
 * document given to setDocument and asks for a redraw on each notification. onDraw reads the
 * current state from MainController, not from the notification data. Colours, bitmaps and
 * rectangles are static and built once, on the first size change outside edit mode, from that
 * view's height, so every instance draws with those shared sizes.
 */
package com.ixvorix.investorrelationscore.ui.views;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.ixvorix.investorrelationscore.R;
import com.ixvorix.investorrelationscore.controller.DocumentState;
import com.ixvorix.investorrelationscore.controller.MainController;
import com.ixvorix.investorrelationscore.documents.IRDocumentObject;

import java.util.Observable;
import java.util.Observer;

public class StatusIconView extends View implements Observer {

	private static int backgroundColor;
	private static int circleUnderlayColor;

	private static Bitmap notDownloadedIcon;
	private static Bitmap downloadedIcon;

	private static RectF stopRectF;

	private static RectF outerRectF;
	private static RectF innerRectF;
	private static RectF progressRectF;

	/**
	 * Shared by all instances: once any view has set it, later size changes of any view rebuild
	 * nothing.
	 */
	private static boolean staticInit = false;

	private IRDocumentObject document;

	public StatusIconView(Context context, AttributeSet attr) {
		super(context, attr);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// In the layout editor the static resources are skipped, so only the empty view shows
		// there.
		if (!isInEditMode() && !staticInit) {
			staticInit();
		}
	}

	/**
	 * The argument must be non-null, because addObserver is called on it directly.
	 */
	public void setDocument(IRDocumentObject document) {
		// A recycled view stops watching the document it showed before.
		if (this.document != null) {
			this.document.deleteObserver(this);
		}
		document.addObserver(this);
		this.document = document;
		postInvalidate();
	}

	@Override
	public void update(Observable observable, Object data) {
		// postInvalidate may be called from any thread, so notifications sent off the UI thread
		// still lead to a redraw on it.
		postInvalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (document != null) {
			MainController mainController = MainController.getInstance();
			DocumentState documentState = mainController.getDocumentState(document);
			// Only these three states paint; any other state leaves the view blank.
			switch (documentState) {
				case DOWNLOADED:
					paintIcon(canvas, downloadedIcon);
					break;
				case DOWNLOADABLE:
					paintIcon(canvas, notDownloadedIcon);
					break;
				// A progress of 25 gives a sweep of 90 degrees, a quarter ring; the stop square is
				// then painted over the centre.
				case DOWNLOADING:
					// 3.6 = (360(degree) / 100(percentage))
					paintRing(canvas, document.getDownloadProgress() * 3.6f);
					paintRectangle(canvas);
					break;
				default:
					break;
			}
		}
	}

	/**
	 * The bitmap is drawn unscaled from the top-left corner.
	 */
	private void paintIcon(Canvas canvas, Bitmap icon) {
		final Paint defaultPaint = new Paint();
		canvas.drawBitmap(icon, 0, 0, defaultPaint);
	}

	private void staticInit() {
		Resources resources = getResources();
		backgroundColor = resources.getColor(R.color.allianz_white);
		circleUnderlayColor = resources.getColor(R.color.circle_underlay_color);

		notDownloadedIcon = BitmapFactory.decodeResource(resources, R.drawable.cloud);
		downloadedIcon = BitmapFactory.decodeResource(resources, R.drawable.remove);

		// The view's height serves as the diameter, so the icon is laid out as a square with the
		// height as its side.
		float bubbleDiameter = getHeight();
		float circleStroke = resources.getDimension(R.dimen.circle_stroke);
		float progressStroke = resources.getDimension(R.dimen.progress_stroke);
		float stopWidth = resources.getDimension(R.dimen.stop_rectangle_width);
		outerRectF = new RectF(0, 0, bubbleDiameter, bubbleDiameter);
		// Centres a square of side stopWidth: with a diameter of 48 and a stopWidth of 12, it
		// spans 18 to 30 on both axes.
		stopRectF = new RectF(bubbleDiameter / 2 - stopWidth / 2, bubbleDiameter / 2 - stopWidth / 2, bubbleDiameter / 2 + stopWidth / 2, bubbleDiameter / 2 + stopWidth / 2);
		innerRectF = new RectF(circleStroke, circleStroke, bubbleDiameter - circleStroke, bubbleDiameter - circleStroke);
		progressRectF = new RectF(progressStroke, progressStroke, bubbleDiameter - progressStroke, bubbleDiameter - progressStroke);

		staticInit = true;
	}

	private static void paintRectangle(Canvas canvas) {
		if (canvas != null) {
			final Paint paint = new Paint();
			paint.setColor(circleUnderlayColor);
			canvas.drawRect(stopRectF, paint);
		}
	}

	/**
	 * The ring is built by overpainting. A filled underlay oval, with the background-coloured
	 * inner oval over it, leaves a rim circleStroke wide. A filled wedge from 270 degrees (twelve
	 * o'clock) sweeps clockwise. The background-coloured progressRectF oval then hides the wedge's
	 * middle, so the visible arc is the band between innerRectF and progressRectF.
	 */
	private static void paintRing(Canvas canvas, float sweepAngle) {
		if (canvas != null) {
			final Paint paint = new Paint();
			paint.setFlags(Paint.ANTI_ALIAS_FLAG);

			// First draw the underlay ring. 2 circles with same center point and different radius
			paint.setColor(circleUnderlayColor);
			canvas.drawOval(outerRectF, paint);
			paint.setColor(backgroundColor);
			canvas.drawOval(innerRectF, paint);

			// Draw progress arc
			paint.setColor(circleUnderlayColor);
			canvas.drawArc(innerRectF, 270, sweepAngle, true, paint);
			paint.setColor(backgroundColor);
			canvas.drawOval(progressRectF, paint);
		}
	}
}
