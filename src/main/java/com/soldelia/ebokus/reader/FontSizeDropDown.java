/*
 * Shows three font-size choices, smaller, default and larger, and returns the picked size as the
 * activity result. The sizes come from an array resource and the default from an index resource.
 * The current size arrives as an intent extra and is compared with the default to highlight one
 * choice. Smaller and larger move one entry down or up in the array from the current size,
 * stopping at the ends. setupViews must run before setDefault, which colours the views it finds.
 */
package com.soldelia.ebokus.reader;

import android.content.res.Resources;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.soldelia.ebokus.R;
import com.soldelia.ebokus.app.AbstractDropDownActivity;
import com.evrato.reader.util.ReaderUtil;

/**
 * Allows the user to select font size in the reader.
 */
public class FontSizeDropDown extends AbstractDropDownActivity {
	/**
	 * Found in setupViews; null until then.
	 */
	private TextView smaller, medium, larger;
	private int defaultFontSize;
	private int currentFontSize;
	/**
	 * Loaded in setDefault; the click handlers rely on it being filled by then.
	 */
	private int[] fontSizes;
	public static final String INTENT_CURRENT_FONT_SIZE = "currentFontSize";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		initialize();
		setupViews();
		setDefault();
	}

	/**
	 * Linear scan that increments index after a match, hence index-1 on return; with sizes
	 * {12,16,20} and 16 the match is at 1, index becomes 2 and 1 is returned. The first of any
	 * duplicates wins, and -1 means not found.
	 */
	private int getIndexOfFontSize(int pCurrentFontSize) {
		boolean isFound = false;
		int index = 0;
		int count = fontSizes.length;
		while (index < count && !isFound) {
			if (fontSizes[index] == pCurrentFontSize) {
				isFound = true;
			} else {
				isFound = false;
			}
			index++;
		}
		return isFound ? index-1 : -1;
	}

	/**
	 * A size not in the array yields the default size; the first entry stays put, e.g. {12,16,20}
	 * with 12 returns 12.
	 */
	private int getSmallerNeighbourSize(int pCurrentFontSize) {
		int fontSize;

		int fontSizePosition = getIndexOfFontSize(pCurrentFontSize);

		if (fontSizePosition == -1) {
			// fontsize cannot be found
			fontSize = defaultFontSize;
		} else {
			if (fontSizePosition == 0) {
				fontSize = fontSizes[0];
			} else {
				fontSize = fontSizes[fontSizePosition - 1];
			}
		}
		return fontSize;
	}

	/**
	 * Mirror of the smaller lookup, clamped at the last entry, e.g. {12,16,20} with 20 returns 20.
	 */
	private int getGreaterNeighbourSize(int pCurrentFontSize) {
		int fontSize;

		int fontSizePosition = getIndexOfFontSize(pCurrentFontSize);
		int lastPosition = fontSizes.length - 1;

		if (fontSizePosition == -1) {
			// fontsize cannot be found
			fontSize = defaultFontSize;
		} else {
			if (fontSizePosition == lastPosition) {
				fontSize = fontSizes[lastPosition];
			} else {
				fontSize = fontSizes[fontSizePosition + 1];
			}
		}
		return fontSize;
	}

	private void setDefault() {

		Resources resources = getResources();
		fontSizes = ReaderUtil.getSizes(this, R.array.fontsize);
		int sizeIndex = resources.getInteger(R.integer.defaultFontSizeIndex);
		// An out-of-range default index from resources falls back to the fallback size.
		defaultFontSize = sizeIndex <0 || sizeIndex >=fontSizes.length ? AbstractReaderActivity.FALLBACK_FONTSIZE : fontSizes[sizeIndex];
		// Falls back to the default size when the caller passed no extra.
		currentFontSize = getIntent().getIntExtra(INTENT_CURRENT_FONT_SIZE, defaultFontSize);
		
		int orange = getResources().getColor(R.color.dito_orange);
		// The highlight compares with the default size only, not with the current size's array
		// position.
		if (currentFontSize > defaultFontSize) {
			// Make larger orange
			larger.setTextColor(orange);
		} else if (currentFontSize < defaultFontSize) {
			// Make smaller orange
			smaller.setTextColor(orange);
		} else {
			// Make medium orange
			medium.setTextColor(orange);
		}
	}

	private void setupViews() {
		
		// Inflates the options layout into the stub and aligns it to the end edge.
		stub.setLayoutResource(R.layout.drop_down_font_size);
        mLayout = (LinearLayout)stub.inflate();
        
        LinearLayout.LayoutParams para = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        para.gravity =  Gravity.END;
        mLayout.setLayoutParams(para);
		
		smaller = (TextView)findViewById(R.id.size1_text_view);
		medium = (TextView)findViewById(R.id.size2_text_view);
		larger = (TextView)findViewById(R.id.size3_text_view);

		smaller.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Uses the size as it was when the dialog opened.
				int fontSize = getSmallerNeighbourSize(currentFontSize);

				sendResultAndQuit(fontSize);
			}
		});
		medium.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The middle choice always resets to the default size.
				int fontSize = defaultFontSize;

				sendResultAndQuit(fontSize);
			}
		});
		larger.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				int fontSize = getGreaterNeighbourSize(currentFontSize);
				sendResultAndQuit(fontSize);
			}
		});
	}

	private void sendResultAndQuit(int pFontSize) {

		// The receiver reads the chosen size from "resultData"; the request code marks this as the
		// font size result.
		resultIntent.putExtra(INTENT_RESULT_DATA, pFontSize);
		resultIntent.putExtra(AbstractReaderActivity.REQUEST_CODE, AbstractReaderActivity.REQUEST_CODE_FONT);
		// Returns the size with RESULT_OK, then finish closes the dialog.
		setResult(RESULT_OK, resultIntent);

		finish();

	}
}
