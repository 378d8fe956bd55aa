/*
 * Shows a drop-down panel with a brightness slider and three theme choices, and returns the chosen
 * values to the caller. The starting slider value and theme come from intent extras, with progress
 * defaulting to 80 and theme to "white". Each slider change is applied to this window at once
 * through BrigthnessHandler. Picking a theme highlights its frame and closes the panel. finish()
 * packs the slider progress, the theme and the brightness request code into resultIntent with
 * RESULT_OK, so any close that goes through finish() reports both values.
 */
package com.soldelia.ebokus.reader;

import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import com.soldelia.ebokus.R;
import com.soldelia.ebokus.app.AbstractDropDownActivity;

public class BrightnessDropDown extends AbstractDropDownActivity implements SeekBar.OnSeekBarChangeListener{

	public static final String INTENT_BRIGHTNESS = "brightness";
	public static final String INTENT_THEME = "theme";
	public static final String INTENT_PROGRESS = "progress";
	
	/**
	 * Upper bound of the slider. Progress is divided by it, so with 100 a progress of 80 becomes a
	 * window brightness of 0.8.
	 */
	private static int seekBarMax = 100;
	private SeekBar mSeekbar;
	private String currentTheme;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initialize();
		setupViews();
	}

	private void setupViews() {
		stub.setLayoutResource(R.layout.drop_down_brightness);
		mLayout = (LinearLayout) stub.inflate();
		
		// Wrap-content with end gravity keeps the inflated panel at its natural size against the
		// end edge of its parent.
		LinearLayout.LayoutParams para = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT); 
		para.gravity = Gravity.END;
		mLayout.setLayoutParams(para);
		
		//Seek
		mSeekbar = (SeekBar) findViewById(R.id.reader_brightness_seek_bar);
		setSeekBar();
		
		//Theme
		setTheme();
	}
	
	/**
	 * The listener is attached before setProgress. A starting value that differs from the bar's
	 * current one therefore goes through onProgressChanged and is applied to the window as soon as
	 * the panel opens.
	 */
	private void setSeekBar() {
		//Seek
		mSeekbar.setMax(seekBarMax);
		mSeekbar.setOnSeekBarChangeListener(this);
		int brigthness = getBrigthness();
		mSeekbar.setProgress(brigthness);
	}
	
	/**
	 * Scales progress to the 0–1 range the window expects, so 35 becomes 0.35. BrigthnessHandler
	 * raises anything under 0.1, so 5 ends up as 0.1.
	 */
	private void setBrightness(int value) {
		float actualValue = (float)value / (float)seekBarMax;
		
		BrigthnessHandler.setBrigthness(this, actualValue);
	}
	
	private void setTheme() {
		currentTheme = getIntent().getStringExtra(INTENT_THEME);
		if(currentTheme == null) {
			currentTheme = "white";
		}
		setThemeViews(currentTheme);
	}
	
	private int getBrigthness()	{		
		return  getIntent().getIntExtra(INTENT_PROGRESS, 80);		
	}
	
	/**
	 * Applies brightness on every change, whether user-driven or programmatic, because the user
	 * flag is ignored.
	 */
	@Override
	public void onProgressChanged(SeekBar seek, int progress, boolean user) {
		setBrightness(progress);
	}

	@Override
	public void onStartTrackingTouch(SeekBar arg0) {
		//NOP
	}

	@Override
	public void onStopTrackingTouch(SeekBar arg0) {
		//NOP		
	}
	
	/**
	 * Runs on every close through finish(), including the theme buttons, so the caller gets
	 * progress, theme and REQUEST_CODE_BRIGHTNESS. mSeekbar must already have been set up by
	 * onCreate.
	 */
	@Override
	public void finish() {
		
		resultIntent.putExtra(INTENT_PROGRESS, mSeekbar.getProgress());
		resultIntent.putExtra(INTENT_THEME, currentTheme);
		
		resultIntent.putExtra(AbstractReaderActivity.REQUEST_CODE, AbstractReaderActivity.REQUEST_CODE_BRIGHTNESS);
		setResult(RESULT_OK, resultIntent);
		super.finish();
	}
	
	//Theme
	public void onThemeDaySelected(View view) {
		// Each theme handler records the choice, highlights it and closes, so picking a theme ends
		// the panel immediately.
		currentTheme = "white";
		setThemeViews(currentTheme);
		finish();
	}

	public void onThemeSepiaSelected(View view) {
		currentTheme = "sepia";
		setThemeViews(currentTheme);
		finish();
	}

	public void onThemeNightSelected(View view) {
		currentTheme = "black";
		setThemeViews(currentTheme);
		finish();
	}
	
	/**
	 * Exactly one frame gets the selected border when theme is "white", "sepia" or "black". Any
	 * other string leaves all three unselected.
	 */
	private void setThemeViews(String theme) {
		findViewById(R.id.theme_day_selection_frame).setBackgroundResource(theme.equals("white") ? R.drawable.theme_selected_border : R.drawable.theme_unselected_border);
		findViewById(R.id.theme_sepia_selection_frame).setBackgroundResource(theme.equals("sepia") ? R.drawable.theme_selected_border : R.drawable.theme_unselected_border);
		findViewById(R.id.theme_night_selection_frame).setBackgroundResource(theme.equals("black") ? R.drawable.theme_selected_border : R.drawable.theme_unselected_border);

	}
	
}
