/*
 * Draws the image clipped to a circle centred in the view, with an optional ring border on top and
 * an optional shadow disc beneath it. onDraw derives one outer radius from the smaller half-side,
 * less room for the shadow. It fills the shadow disc at that radius, clips the ImageView's own
 * drawing to the circle inside the border, then strokes the border over the edge. The setters only
 * change fields and paints and invalidate, so each takes effect on the next draw.
 */
package com.galvilio.strangers.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An ImageView drawn as a circle, with an optional border and drop shadow around it.
 */
public class CircularImageView extends ImageView {
	private final Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint shadowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Path clipPath = new Path();
	private float borderWidth;
	private float shadowRadius;

	public CircularImageView(Context context) {
		this(context, null);
	}

	public CircularImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public CircularImageView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		// Without XML attributes, center-crop is set here so the image fills the circle; an
		// inflated view keeps whatever scale type its attributes gave.
		if (attrs == null) {
			setScaleType(ScaleType.CENTER_CROP);
		}
		borderPaint.setStyle(Paint.Style.STROKE);
		borderPaint.setColor(Color.WHITE);
		shadowPaint.setStyle(Paint.Style.FILL);
		shadowPaint.setColor(Color.TRANSPARENT);
		// Shadow layers are drawn only in software.
		setLayerType(LAYER_TYPE_SOFTWARE, null);
	}

	public void setBorderColor(int color) {
		borderPaint.setColor(color);
		invalidate();
	}

	public void setBorderWidth(float width) {
		borderWidth = width;
		borderPaint.setStrokeWidth(width);
		invalidate();
	}

	public void setShadowRadius(float radius) {
		shadowRadius = radius;
		if (radius > 0) {
			// The shadow falls below the disc by half its blur radius.
			shadowPaint.setShadowLayer(radius, 0, radius / 2, Color.argb(100, 0, 0, 0));
		} else {
			shadowPaint.clearShadowLayer();
		}
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float cx = getWidth() / 2f;
		float cy = getHeight() / 2f;
		// The outer edge of the border, leaving room for the shadow below it.
		float radius = Math.min(cx, cy) - shadowRadius * 1.5f;
		if (radius <= 0) {
			return;
		}
		if (shadowRadius > 0) {
			// The shadow paint starts transparent, so the disc takes the border colour on each
			// draw, following any setBorderColor call.
			shadowPaint.setColor(borderPaint.getColor());
			canvas.drawCircle(cx, cy, radius, shadowPaint);
		}
		int saved = canvas.save();
		clipPath.reset();
		// Continuing the example with border width 2, the image is clipped to radius 32 and the
		// ring is stroked at 33, so its 2-pixel stroke covers 32 to 34.
		clipPath.addCircle(cx, cy, radius - borderWidth, Path.Direction.CW);
		canvas.clipPath(clipPath);
		super.onDraw(canvas);
		canvas.restoreToCount(saved);
		if (borderWidth > 0) {
			canvas.drawCircle(cx, cy, radius - borderWidth / 2, borderPaint);
		}
	}
}
