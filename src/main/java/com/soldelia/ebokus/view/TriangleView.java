/*
 * Draws a filled black shape whose size comes from the drop_down_pointer_size dimension. The path
 * is built once, in pixel coordinates measured from the view's origin, by the helper each
 * constructor calls, and onDraw only paints it.
 */
package com.soldelia.ebokus.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

import com.soldelia.ebokus.R;

public class TriangleView extends View {
	Paint paint;
	Path path;

	public TriangleView(Context context) {
		super(context);
		 paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		 path = new Path();
		 drawTriangle();
	}

	public TriangleView(Context context, AttributeSet attrs) {
		super(context, attrs);
		 paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		 path = new Path();
		 drawTriangle();
	}

	public TriangleView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		 paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		 path = new Path();
		 drawTriangle();
	}



	/**
	 * Runs once from each constructor, so the path never adapts to the view's measured size.
	 */
	private void drawTriangle() {
		setPadding(0,0,0,0);
		paint.setStrokeWidth(1);
		paint.setColor(Color.BLACK);
		paint.setStyle(Paint.Style.FILL_AND_STROKE);
		paint.setAntiAlias(true);
		path.setFillType(Path.FillType.EVEN_ODD);

		int size = getResources().getDimensionPixelSize(R.dimen.drop_down_pointer_size);
		int halfSize = size/2;
		
		// With size 20 and halfSize 10, the path runs from (0,20) to (10,10), then to (20,20),
		// then to (20,40), and close returns to (0,20). An odd size loses a pixel to the integer
		// halving.
		path.moveTo(0, size);
		path.rLineTo(halfSize, -halfSize);
		path.rLineTo(halfSize, halfSize);
		path.rLineTo(0, size);
		path.close();
	}

	@Override
	protected void onDraw(Canvas canvas) {

		super.onDraw(canvas);
		// Paints the prebuilt path and recomputes nothing when the view is resized.
		canvas.drawPath(path, paint);
	}
	
}
