package com.fenvimex.nbframework;

import android.graphics.Paint;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowPaint;

/** The font's part of Paint.getFontMetrics, which Robolectric's legacy graphics leaves at zero: scales with the text size. */
@Implements(Paint.class)
public class ShadowFontMetricsPaint extends ShadowPaint {
	@RealObject
	private Paint realPaint;

	@Implementation
	protected float getFontMetrics(Paint.FontMetrics metrics) {
		float size = realPaint.getTextSize();
		metrics.top = -1.06f * size;
		metrics.ascent = -0.93f * size;
		metrics.descent = 0.24f * size;
		metrics.bottom = 0.27f * size;
		return metrics.descent - metrics.ascent;
	}
}
