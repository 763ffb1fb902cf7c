package com.jalrarex.common;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * Circular ImageView (avatars). Styleable roundedimageview: border_thickness, and an optional
 * border_outside_color ring with an optional border_inside_color ring within it, each
 * border_thickness wide; the picture fills the circle inside the rings.
 */
public class RoundImageView extends ImageView {

	private int borderThickness;
	private int borderInsideColor;
	private int borderOutsideColor;
	private final Path clipPath = new Path();
	private final Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public RoundImageView(Context context) {
		super(context);
	}

	public RoundImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public RoundImageView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.roundedimageview);
		borderThickness = a.getDimensionPixelSize(R.styleable.roundedimageview_border_thickness, 0);
		borderInsideColor = a.getColor(R.styleable.roundedimageview_border_inside_color, 0);
		borderOutsideColor = a.getColor(R.styleable.roundedimageview_border_outside_color, 0);
		a.recycle();
		borderPaint.setStyle(Paint.Style.STROKE);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float cx = getWidth() / 2f;
		float cy = getHeight() / 2f;
		float radius = Math.min(cx, cy);
		float picRadius = radius;
		if (borderThickness > 0 && borderOutsideColor != 0) {
			picRadius -= borderThickness;
		}
		if (borderThickness > 0 && borderInsideColor != 0) {
			picRadius -= borderThickness;
		}

		clipPath.reset();
		clipPath.addCircle(cx, cy, picRadius, Path.Direction.CW);
		canvas.save();
		canvas.clipPath(clipPath);
		super.onDraw(canvas);
		canvas.restore();

		if (borderThickness > 0) {
			borderPaint.setStrokeWidth(borderThickness);
			float ringRadius = radius - borderThickness / 2f;
			if (borderOutsideColor != 0) {
				borderPaint.setColor(borderOutsideColor);
				canvas.drawCircle(cx, cy, ringRadius, borderPaint);
				ringRadius -= borderThickness;
			}
			if (borderInsideColor != 0) {
				borderPaint.setColor(borderInsideColor);
				canvas.drawCircle(cx, cy, ringRadius, borderPaint);
			}
		}
	}
}
