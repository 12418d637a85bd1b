package com.callarex.kicau.burung.perkutut.lokal.mp3;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

/**
 * Sizes the image to its drawable's aspect ratio, optionally bounded by a fraction of an
 * ancestor's size.
 */
public class AspectRatioImageView extends ImageView {
	private final boolean fitWidth;
	private final boolean fitHeight;
	private final int parentViewId;
	private final double widthRatio;
	private final double heightRatio;
	
	public AspectRatioImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	} // constructor
	
	public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
        // fit is a bit set: 1 fits width, 2 fits height, and 3 fits both.
        fitWidth  = (a.getInt(R.styleable.AspectRatioImageView_fit, 0) & 1) == 1;
        fitHeight = (a.getInt(R.styleable.AspectRatioImageView_fit, 0) & 2) == 2;
        // -1 means no ancestor bound. The bound is also skipped when both ratios are 1.0.
        parentViewId = a.getResourceId(R.styleable.AspectRatioImageView_parentViewId, -1);
        widthRatio   = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
        heightRatio  = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);
        
        a.recycle();
	} // constructor
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int paddingWidth = this.getPaddingLeft() + this.getPaddingRight();
		int paddingHeight = this.getPaddingTop() + this.getPaddingBottom();
		
		double measuredWidth = MeasureSpec.getSize(widthMeasureSpec) - paddingWidth;
		double measuredHeight = MeasureSpec.getSize(heightMeasureSpec) - paddingHeight;
		
		// get parent (such as relative layout or linear layout) measured width and height;
		// also, handle parent.width given by entry or dp (e.g. 32dp)
		if (parentViewId != -1 && (widthRatio != 1.0 || heightRatio != 1.0)) {
			// Walks up the ancestors and stops at the first id match, so the nearest matching
			// ancestor wins.
			// The walk ends at the window's root, whose parent is no View.
			View parent = this.getParent() instanceof View ? (View)this.getParent() : null;
			
			while (parent != null) {
				if (parent.getId() == parentViewId) {
					final ViewGroup.LayoutParams layoutParams = parent.getLayoutParams();
					
					if (layoutParams != null) {
						double boundedWidth = 0;
						double boundedHeight = 0;
						
						// A fixed layout size (> 0) is preferred. MATCH_PARENT and WRAP_CONTENT
						// are negative, so they fall back to the measured size. Example: width
						// 200, ratio 0.5, padding 20 gives a bound of 80.
						if (layoutParams.width > 0)
							boundedWidth = (layoutParams.width * widthRatio - paddingWidth);
						else
							boundedWidth = (parent.getMeasuredWidth() * widthRatio - paddingWidth);
						
						if (layoutParams.height > 0)
							boundedHeight = (layoutParams.height * heightRatio - paddingHeight);
						else
							boundedHeight = (parent.getMeasuredHeight() * heightRatio - paddingHeight);
						
						
						// The bound can only shrink the size. A bound of 0 or less is ignored.
						if (boundedWidth > 0 && measuredWidth > boundedWidth)
							measuredWidth = boundedWidth;
						
						if (boundedHeight > 0 && measuredHeight > boundedHeight)
							measuredHeight = boundedHeight;
					}
					
					break;
				}
				
				parent = parent.getParent() instanceof View ? (View)parent.getParent() : null;
			}
		}
		
		
		final Drawable d = this.getDrawable();
		
		// no drawable; scaling N/A
		if (d == null)
		{
			// use *MeasureSpec as is
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			
			return;
		}
		
		if (fitWidth && fitHeight) {
			// get intrisic dimensions of drawable
			final double intrinsicWidth = d.getIntrinsicWidth();
			final double intrinsicHeight = d.getIntrinsicHeight();
			
			// no width, height in drawable? use *MeasureSpec as is
			if (intrinsicWidth <= 0 || intrinsicHeight <= 0) {
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				return;
			}
			
			// scale width and height to fit within bounding box
			final double scale = Math.min(Math.abs(measuredWidth / intrinsicWidth), Math.abs(measuredHeight / intrinsicHeight));
			
			// Example: box 300x200, drawable 100x50, scale = min(3, 4) = 3, giving 300x150.
			final double width = scale * intrinsicWidth;
			final double height = scale * intrinsicHeight;
			
			// + 0.5 rounds to the nearest pixel. Padding is added back because the measured sizes
			// excluded it. Both specs become EXACTLY whatever the parent's mode was.
			super.onMeasure(MeasureSpec.makeMeasureSpec((int)(width + 0.5) + paddingWidth, MeasureSpec.EXACTLY),
			                MeasureSpec.makeMeasureSpec((int)(height + 0.5) + paddingHeight, MeasureSpec.EXACTLY));
		} else if (fitWidth) {
			// get intrisic dimension of drawable
			final double intrinsicWidth = d.getIntrinsicWidth();
			
			// no width in drawable? use *MeasureSpec as is
			if (intrinsicWidth <= 0) {
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				return;
			}
			
			// scale height based on width
			final double height = (measuredWidth * d.getIntrinsicHeight()) / intrinsicWidth;
			
			// The width spec passes through unchanged, so an ancestor bound affects only the
			// derived height.
			super.onMeasure(widthMeasureSpec,
			                MeasureSpec.makeMeasureSpec((int)(height + 0.5) + paddingHeight, MeasureSpec.EXACTLY));
		} else if (fitHeight) {
			// get intrisic dimension of drawable
			final double intrinsicHeight = d.getIntrinsicHeight();
			
			// no height in drawable? use *MeasureSpec as is
			if (intrinsicHeight <= 0) {
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				return;
			}
			
			// scale width based on height
			final double width = (measuredHeight * d.getIntrinsicWidth()) / intrinsicHeight;
			
			// The height spec passes through unchanged, so an ancestor bound affects only the
			// derived width.
			super.onMeasure(MeasureSpec.makeMeasureSpec((int)(width + 0.5) + paddingWidth, MeasureSpec.EXACTLY),
			                heightMeasureSpec);
		} else {
			// use *MeasureSpec as is
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	} // onMeasure
} // AspectRatioImageView
