/*
 * Shows the same intro as a dialog. The container fades in over 500 ms when the dialog is
 * constructed, and two stacked image views cross-fade as pages scroll. A fourth blank page, or the
 * skip button, fades everything out and dismisses the dialog. Pages are plain views from a
 * list-backed adapter rather than fragments.
 */
package com.soldelia.ebokus.app;

import android.animation.Animator;
import android.app.Dialog;
import android.content.Context;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.soldelia.ebokus.R;
import com.soldelia.ebokus.view.pager.CirclePageIndicator;
import com.soldelia.ebokus.view.pager.ViewPagerAdapter;

public class IntroDialog extends Dialog implements ViewPager.OnPageChangeListener {

	private static final int[] IMAGE_RES_IDS = {R.drawable.intro_1, R.drawable.intro_2, R.drawable.intro_3};
	private static final int[] TEXT_RES_IDS = {R.string.intro_1, R.string.intro_2, R.string.intro_3};
	private static final int COUNT = IMAGE_RES_IDS.length + 1; // One empty element at the end

	private ImageView mImgActive;
	private ImageView mImgNext;
	/**
	 * -1 forces image setup on the first scroll callback at position 0.
	 */
	private int mPosition = -1;
	/**
	 * Blocks scroll-driven alpha changes once the dismiss fade has begun.
	 */
	private boolean mIsFinishing;
	private View mContainer;

	private ImageView mImgOne;
	private ImageView mImgTwo;

	public IntroDialog(Context context) {
		super(context, R.style.DitoTheme_Intro);

		setContentView(R.layout.activity_intro);

		mContainer = findViewById(R.id.container);
		mImgOne = (ImageView) findViewById(R.id.img_one);
		mImgTwo = (ImageView) findViewById(R.id.img_two);
		findViewById(R.id.btn_skip).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				skipIntro();
			}
		});

		ViewPager pager = (ViewPager) findViewById(R.id.view_pager);
		pager.addOnPageChangeListener(this);
		// With a limit of COUNT - 1, all non-current pages stay attached.
		pager.setOffscreenPageLimit(COUNT - 1);
		pager.setAdapter(new IntroAdapter(context));

		CirclePageIndicator indicator = (CirclePageIndicator) findViewById(R.id.indicator);
		indicator.setSubtractOne(true);
		indicator.setViewPager(pager);
		// Clearing the single setOnPageChangeListener slot does not remove this dialog from the
		// listener list it joined above; the indicator is then appended to that list.
		pager.setOnPageChangeListener(null);
		pager.addOnPageChangeListener(indicator);

		mContainer.setAlpha(0);
		mContainer.animate().alpha(1).setDuration(500).start();
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		if (mIsFinishing) {
			return;
		}

		if (position != mPosition) {
			mPosition = position;
			// Case 0 shows pictures 0 and 1. Case 1 shows pictures 1 and 2 with the two views
			// swapped, so the view fading out always holds the left page's picture.
			switch (position) {
				case 0:
					mImgActive = mImgOne;
					mImgNext = mImgTwo;
					mImgActive.setImageResource(IMAGE_RES_IDS[0]);
					mImgNext.setImageResource(IMAGE_RES_IDS[1]);
					break;

				case 1:
					mImgActive = mImgTwo;
					mImgNext = mImgOne;
					mImgActive.setImageResource(IMAGE_RES_IDS[1]);
					mImgNext.setImageResource(IMAGE_RES_IDS[2]);
					break;

				case 2:
					mImgActive = mImgTwo;
					mImgNext = null;
					break;
			}
		}

		if (position != 2) {
			mImgActive.setAlpha(1f - positionOffset);
			if (mImgNext != null) {
				mImgNext.setAlpha(positionOffset);
			}
		} else {
			// On page 2, scrolling toward the blank page with offset 0.4 leaves the container at
			// alpha 0.6.
			mContainer.setAlpha(1f - positionOffset);
		}
	}

	private void skipIntro() {
		animateOut(480);
	}

	private void animateOut(int duration) {
		mIsFinishing = true;
		mContainer.animate().alpha(0).setListener(new Animator.AnimatorListener() {
			@Override
			public void onAnimationStart(Animator animation) { }
			@Override
			public void onAnimationEnd(Animator animation) {
				// Dismissing only after the fade ends keeps the animation visible to the user.
				IntroDialog.this.dismiss();
			}
			@Override
			public void onAnimationCancel(Animator animation) { }
			@Override
			public void onAnimationRepeat(Animator animation) { }
		}).setDuration(duration).start();
	}

	@Override
	public void onPageSelected(int position) {
		if (position == COUNT - 1) {
			animateOut(220);
		}
	}

	@Override
	public void onPageScrollStateChanged(int state) { }

	private class IntroAdapter extends ViewPagerAdapter<String> {

		private final LayoutInflater mInflater;

		public IntroAdapter(Context context) {
			super(context);
			mInflater = LayoutInflater.from(context);
			// Three texts plus a trailing empty string give four items, matching COUNT.
			for (int i = 0; i < TEXT_RES_IDS.length; i++) {
				add(context.getString(TEXT_RES_IDS[i]));
			}
			add("");
		}

		@Override
		public int getCount() {
			return COUNT;
		}

		@Override
		public View getView(int position, View convertView) {
			// A fresh view is inflated on every call, and convertView is not reused.
			View v = mInflater.inflate(R.layout.intro_page, null, false);
			((TextView)v.findViewById(R.id.txt_info)).setText((CharSequence) getItem(position));
			return v;
		}
	}
}
