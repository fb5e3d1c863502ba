package com.talvano.mp3couveryamaulanaoffline;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

/**
 * The {@link AspectRatioImageView} class makes it possible to size an {@link
 * ImageView} so that it matches the width or height (if not both) of some
 * anchor view while scaling the picture to fit within those dimensions and
 * maintain its aspect ratio.
 */
public class AspectRatioImageView extends ImageView {

	/**
	 * Set to <code>true</code> to scale the view so that the width matches
	 * that of the anchor view.
	 */
	private final boolean matchWidth;

	/**
	 * Set to <code>true</code> to scale the view so that the height matches
	 * that of the anchor view.
	 */
	private final boolean matchHeight;

	/**
	 * The identifier of the anchor view to which the dimensions of this view
	 * should be matched.
	 */
	private final int anchorId;

	/**
	 * The maximum width of this view relative to the width of the anchor view.
	 */
	private final double widthRatio;

	/**
	 * The maximum height of this view relative to the height of the anchor
	 * view.
	 */
	private final double heightRatio;

	/**
	 * Construct a new instance of the custom aspect ratio image view from the
	 * specified {@link Context context} and {@link AttributeSet attributes}.
	 *
	 * @param context A {@link Context} object to use to access application
	 *   assets and resources.
	 * @param attrs An {@link AttributeSet} object from which to obtain
	 *   references to custom attributes for the image view.
	 *
	 * @see android.widget.ImageView#ImageView(android.content.Context, android.util.AttributeSet)
	 */
	public AspectRatioImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	/**
	 * Construct a new instance of the custom aspect ratio image view from the
	 * specified {@link Context context}, {@link AttributeSet attributes}, and
	 * default style attribute.
	 *
	 * @param context A {@link Context} object to use to access application
	 *   assets and resources.
	 * @param attrs An {@link AttributeSet} object from which to obtain
	 *   references to custom attributes for the image view.
	 * @param defStyle The resource identifier of the default style attribute.
	 *
	 * @see android.widget.ImageView#ImageView(android.content.Context, android.util.AttributeSet)
	 */
	public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		// The indices are positions in the styleable array: 0 holds the mode flags, 1 the height
		// ratio, 2 the anchor id and 3 the width ratio. The array must be recycled once all values
		// are read.
		TypedArray attributes = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
		// Attribute 0 holds the scaling mode flags: 1 scales the width, 2 scales the height
		matchWidth = (attributes.getInt(R.styleable.AspectRatioImageView_fit, 0) & 1) == 1;
		matchHeight = (attributes.getInt(R.styleable.AspectRatioImageView_fit, 0) & 2) == 2;
		// NO_ID means no anchor, and measuring then skips the anchor search.
		anchorId = attributes.getResourceId(R.styleable.AspectRatioImageView_sizeAnchor, View.NO_ID);
		widthRatio = attributes.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0F);
		heightRatio = attributes.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0F);
		attributes.recycle();
	}

	/* (non-Javadoc)
	 * @see android.widget.ImageView#onMeasure(int, int)
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int widthSpecSize = MeasureSpec.getSize(widthMeasureSpec);
		int heightSpecSize = MeasureSpec.getSize(heightMeasureSpec);

		// Padding is taken off the spec size so the drawable is scaled into the content area. It
		// is added back when the exact spec is built.
		int horizontalPadding = this.getPaddingLeft() + this.getPaddingRight();
		int verticalPadding = this.getPaddingTop() + this.getPaddingBottom();

		double drawableWidth;
		double drawableHeight;
		double ratio;

		double targetWidth = widthSpecSize - horizontalPadding;
		double targetHeight = heightSpecSize - verticalPadding;

		View anchorView = null;

		// The anchor is only looked up when a ratio differs from 1.0. With both ratios at 1.0 a
		// set anchor id has no effect.
		if (anchorId != View.NO_ID && (widthRatio != 1.0 || heightRatio != 1.0)) {
			ViewParent parent = getParent();
			// Only ancestors are searched, so a sibling or child anchor is never found. The walk
			// stops at the window's root, whose parent is not a view.
			while (parent instanceof View) {
				anchorView = (View) parent;
				if (anchorView.getId() == anchorId) {
					ViewGroup.LayoutParams params = anchorView.getLayoutParams();
					if (null != params) {
						// A fixed layout size wins. MATCH_PARENT and WRAP_CONTENT are negative and
						// fall back to the measured size, which is 0 before the anchor is
						// measured. Example: anchor 400 wide, widthRatio 0.5, padding 20 gives a
						// cap of 180.
						double maxWidth = (params.width > 0) ? params.width : anchorView.getMeasuredWidth();
						maxWidth *= widthRatio;
						maxWidth -= horizontalPadding;
						double maxHeight = (params.height > 0) ? params.height : anchorView.getMeasuredHeight();
						maxHeight *= heightRatio;
						maxHeight -= verticalPadding;
						// The anchor only shrinks the target and never enlarges it. A non-positive
						// cap is ignored.
						if (maxWidth > 0 && targetWidth > maxWidth) {
							targetWidth = maxWidth;
						}
						if (maxHeight > 0 && targetHeight > maxHeight) {
							targetHeight = maxHeight;
						}
					}
					break;
				}
				parent = anchorView.getParent();
			}
		}

		Drawable d = this.getDrawable();

		// Without a drawable there is nothing to scale, so default ImageView measuring applies.
		if (d == null) {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			return;
		}

		if (matchWidth && matchHeight) {
			drawableWidth = d.getIntrinsicWidth();
			drawableHeight = d.getIntrinsicHeight();
			// Drawables without an intrinsic size report -1, so the ratio cannot be computed.
			if (drawableWidth <= 0 || drawableHeight <= 0) {
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				return;
			}
			// The smaller factor makes both sides fit. Example: target 300x200 and drawable
			// 100x100 give ratio 2, so the result is 200x200 plus padding.
			ratio = Math.min(Math.abs(targetWidth / drawableWidth), Math.abs(targetHeight / drawableHeight));
			drawableWidth *= ratio;
			drawableHeight *= ratio;
			// Adding 0.5 before the int cast rounds to the nearest pixel.
			super.onMeasure(
					MeasureSpec.makeMeasureSpec((int) (drawableWidth + 0.5) + horizontalPadding, MeasureSpec.EXACTLY),
					MeasureSpec.makeMeasureSpec((int) (drawableHeight + 0.5) + verticalPadding, MeasureSpec.EXACTLY)
					);
		} else if (matchWidth) {
			drawableWidth = d.getIntrinsicWidth();
			drawableHeight = d.getIntrinsicHeight();
			if (drawableWidth <= 0) {
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				return;
			}
			// Only the height is forced; the width spec passes through unchanged. Example: target
			// width 300 and a 150x100 drawable give height 200.
			ratio = targetWidth / drawableWidth;
			drawableHeight *= ratio;
			super.onMeasure(
					widthMeasureSpec,
					MeasureSpec.makeMeasureSpec((int) (drawableHeight + 0.5) + verticalPadding, MeasureSpec.EXACTLY)
					);
		} else if (matchHeight) {
			drawableWidth = d.getIntrinsicWidth();
			drawableHeight = d.getIntrinsicHeight();
			if (drawableHeight <= 0) {
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				return;
			}
			ratio = targetHeight / drawableHeight;
			drawableWidth *= ratio;
			super.onMeasure(
					MeasureSpec.makeMeasureSpec((int) (drawableWidth + 0.5) + horizontalPadding, MeasureSpec.EXACTLY),
					heightMeasureSpec);
		} else {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}
}
