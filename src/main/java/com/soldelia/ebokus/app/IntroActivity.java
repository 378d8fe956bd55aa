/*
 * Runs a swipeable intro of three text pages followed by an empty fourth page, with two stacked
 * image views that cross-fade the matching pictures as the user scrolls. onPageScrolled picks
 * which view shows which picture whenever the left-hand page changes, and sets their alphas from
 * the scroll offset. On the third page it fades the whole container instead. Reaching the empty
 * page, or pressing skip, fades the container out and finishes the activity without a window
 * transition.
 */
package com.soldelia.ebokus.app;

import android.animation.Animator;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.soldelia.ebokus.R;
import com.soldelia.ebokus.view.pager.CirclePageIndicator;

public class IntroActivity extends AppCompatActivity implements ViewPager.OnPageChangeListener {

	private static final int[] IMAGE_RES_IDS = {R.drawable.intro_1, R.drawable.intro_2, R.drawable.intro_3};
	private static final int[] TEXT_RES_IDS = {R.string.intro_1, R.string.intro_2, R.string.intro_3};
	/**
	 * COUNT is 4: pages 0 to 2 carry text and images, and page 3 is the blank exit page.
	 */
	private static final int COUNT = IMAGE_RES_IDS.length + 1; // One empty element at the end

	private ImageView mImgActive;
	private ImageView mImgNext;
	/**
	 * Starts at -1 so the first scroll callback, at position 0, always assigns and loads the
	 * images.
	 */
	private int mPosition = -1;
	/**
	 * Set once the exit fade starts, so scroll callbacks stop changing alphas that the animation
	 * is driving.
	 */
	private boolean mIsFinishing;
	private View mContainer;

	private ImageView mImgOne;
	private ImageView mImgTwo;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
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
		// A limit of 3 keeps all four pages alive.
		pager.setOffscreenPageLimit(COUNT - 1);
		pager.setAdapter(new IntroAdapter(getSupportFragmentManager()));

		CirclePageIndicator indicator = (CirclePageIndicator) findViewById(R.id.indicator);
		indicator.setSubtractOne(true);
		indicator.setViewPager(pager);
		// ViewPager keeps the one listener set through setOnPageChangeListener apart from the list
		// filled by addOnPageChangeListener. Clearing that single slot leaves this activity's
		// callback in place, and the indicator is then added to the list.
		pager.setOnPageChangeListener(null);
		pager.addOnPageChangeListener(indicator);
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		if (mIsFinishing) {
			return;
		}

		if (position != mPosition) {
			mPosition = position;
			// position is the page at the left edge. For example, at position 0 with offset 0.25,
			// image one has alpha 0.75 and image two has 0.25.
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

		// Between pages 2 and 3 there is no next picture, so the whole container fades toward the
		// blank page instead.
		if (position != 2) {
			mImgActive.setAlpha(1f - positionOffset);
			if (mImgNext != null) {
				mImgNext.setAlpha(positionOffset);
			}
		} else {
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
				finish();
				// Zero resources suppress the window exit animation, since the container has
				// already faded out.
				overridePendingTransition(0, 0);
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

	private class IntroAdapter extends FragmentPagerAdapter {
		public IntroAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public int getCount() {
			return COUNT;
		}

		@Override
		public Fragment getItem(int position) {
			// The last page gets an empty string because TEXT_RES_IDS has no entry for index 3.
			return IntroFragment.newInstance(position < COUNT - 1 ? getString(TEXT_RES_IDS[position]) : "");
		}
	}

	public static class IntroFragment extends Fragment {

		/**
		 * The text travels in the arguments bundle, so a fragment recreated by the framework still
		 * has it.
		 */
		static IntroFragment newInstance(String text) {
			IntroFragment f = new IntroFragment();

			Bundle args = new Bundle();
			args.putString("text", text);
			f.setArguments(args);

			return f;
		}

		private String getText() {
			return getArguments().getString("text");
		}

		@Nullable
		@Override
		public View onCreateView(
				LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {
			View v = inflater.inflate(R.layout.intro_page, container, false);
			((TextView)v.findViewById(R.id.txt_info)).setText(getText());
			return v;
		}
	}
}
