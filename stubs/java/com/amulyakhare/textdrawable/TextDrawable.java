// Stand-in for the TextDrawable library: a drawable that paints a filled circle with its letters
// centred on it in white.
package com.amulyakhare.textdrawable;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

public class TextDrawable extends Drawable {
	private final String text;
	private final Paint shapePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	private TextDrawable(String text, int color, int fontSize) {
		this.text = text;
		shapePaint.setColor(color);
		textPaint.setColor(0xffffffff);
		textPaint.setTextAlign(Paint.Align.CENTER);
		textPaint.setTextSize(fontSize);
	}

	public static Builder builder() {
		return new Builder();
	}

	@Override
	public void draw(Canvas canvas) {
		Rect r = getBounds();
		canvas.drawCircle(r.exactCenterX(), r.exactCenterY(), Math.min(r.width(), r.height()) / 2f, shapePaint);
		float baseline = r.exactCenterY() - (textPaint.descent() + textPaint.ascent()) / 2;
		canvas.drawText(text, r.exactCenterX(), baseline, textPaint);
	}

	@Override
	public void setAlpha(int alpha) {
		shapePaint.setAlpha(alpha);
		textPaint.setAlpha(alpha);
	}

	@Override
	public void setColorFilter(ColorFilter colorFilter) {
		shapePaint.setColorFilter(colorFilter);
		textPaint.setColorFilter(colorFilter);
	}

	@Override
	public int getOpacity() {
		return PixelFormat.TRANSLUCENT;
	}

	public static class Builder {
		/**
		 * Stays 0 unless fontSize is called, so the text is drawn at size 0; the library's builder
		 * instead starts at -1 and then sizes the text to half the drawable's smaller side.
		 */
		private int fontSize;
		private boolean toUpperCase;

		public Builder beginConfig() {
			return this;
		}

		public Builder fontSize(int size) {
			fontSize = size;
			return this;
		}

		public Builder toUpperCase() {
			toUpperCase = true;
			return this;
		}

		public Builder endConfig() {
			return this;
		}

		public TextDrawable buildRound(String text, int color) {
			return new TextDrawable(toUpperCase ? text.toUpperCase() : text, color, fontSize);
		}
	}
}
