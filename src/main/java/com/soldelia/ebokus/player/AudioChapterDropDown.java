/*
 * Shows a list of audio chapters passed in through the launching Intent and returns the tapped
 * position as the activity result. onCreate builds the item list before setupViews attaches the
 * adapter, and the adapter holds that same list. Chapter names and millisecond durations arrive as
 * parallel arrays; durations are formatted as minutes and seconds, and the row at the current
 * chapter index is drawn in a highlight colour. Tapping a row stores the position and the chapter
 * request code in resultIntent, sets RESULT_OK and finishes.
 */
package com.soldelia.ebokus.player;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.soldelia.ebokus.R;
import com.soldelia.ebokus.app.AbstractDropDownActivity;
import com.soldelia.ebokus.reader.AbstractReaderActivity;
import com.soldelia.ebokus.util.Logg;

import java.util.ArrayList;

public class AudioChapterDropDown extends AbstractDropDownActivity implements AdapterView.OnItemClickListener {

	/**
	 * Intent extra keys: a String array of chapter names, an int array of durations in
	 * milliseconds parallel to it, and the index of the chapter now playing.
	 */
	public static final String INTENT_CHAPTER_ARRAY = "chapterList";
	public static final String INTENT_CHAPTER_DURATION_ARRAY = "durationList";
	public static final String INTENT_CHAPTER_CURRENT = "chapterCurrent";

	/**
	 * Index of the chapter to highlight; it is -1 when the extra is absent, which matches no row.
	 */
	private int chapterCurrent;
	
	ListView chapterListView;
	private ArrayList<AudioChapterItem> items;
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		items = new ArrayList<AudioChapterItem>();
		initialize();

		getChaptersFromIntent();
		setupViews();
	}

	private void setupViews(){
		stub.setLayoutResource(R.layout.drop_down_chapter);
		mLayout = (LinearLayout)stub.inflate();
		
		chapterListView = (ListView)findViewById(R.id.chapter_listView);
		chapterListView.setOnItemClickListener(this);
		chapterListView.setAdapter(new AudioChapterAdapter(this, R.layout.list_audio_chapter, items));
	}
	
	
	@Override
	protected boolean isActivityImmersive() {
		return false;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,long id) {
		// The position indexes the names array from the Intent, since items was built in that
		// order.
		resultIntent.putExtra(INTENT_RESULT_DATA, position);
		resultIntent.putExtra(AbstractReaderActivity.REQUEST_CODE, AbstractReaderActivity.REQUEST_CODE_CHAPTER);
		setResult(RESULT_OK, resultIntent);
		finish();
	}

	
	private void getChaptersFromIntent(){
		Intent intent = getIntent();
		String[] audioChapters = intent.getStringArrayExtra(INTENT_CHAPTER_ARRAY);
		int[] audioChapterDurations = intent.getIntArrayExtra(INTENT_CHAPTER_DURATION_ARRAY);
		chapterCurrent = intent.getIntExtra(INTENT_CHAPTER_CURRENT, -1);
		
		// Both array extras must be present. The names array sets the row count, and a shorter
		// durations array leaves the extra chapters with an empty duration string.
		for(int i=0; i < audioChapters.length; i++){
			String duration = "";
			if(i<audioChapterDurations.length){
				duration = asTime(audioChapterDurations[i]);
			}
			Logg.i("AudioChapter, added:" + audioChapters[i] + " :" + duration);
			AudioChapterItem item = new AudioChapterItem(audioChapters[i], duration);
			items.add(item);
		}
	}
		
	
	public String asTime(int timeInMilliseconds){
		// Example: 125000 ms is 125 s, giving 2 minutes and 5 seconds, formatted as 02:05. Minutes
		// are not wrapped into hours, so 3723000 ms gives 62:03.
		int remainingSeconds = (timeInMilliseconds / 1000) % 60;
		int totalMinutes = (timeInMilliseconds / 1000) / 60;
		return String.format("%02d:%02d", totalMinutes, remainingSeconds);
	}
	
	private class AudioChapterAdapter extends ArrayAdapter<AudioChapterItem> {

		private final ArrayList<AudioChapterItem> items;
		
		public AudioChapterAdapter(Context context, int textViewResourceId, ArrayList<AudioChapterItem> items) {
			super(context, textViewResourceId, items);
			this.items = items;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;
			// Reuses a recycled row when the list supplies one and inflates a new row only
			// otherwise.
			if(v == null) {
				LayoutInflater vi = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = vi.inflate(R.layout.list_audio_chapter, null);
			}
			AudioChapterItem item = items.get(position);
			if (item != null) {
				TextView name = (TextView) v.findViewById(R.id.chapter_name);
				TextView duration = (TextView) v.findViewById(R.id.chapter_duration);
				if(name != null){
					name.setText(item.getName());
					// Both branches set the colour because a recycled row may still carry the
					// highlight from the chapter it showed before.
					if(position == chapterCurrent){
						name.setTextColor(getResources().getColor(R.color.dito_orange));
					}else{
						name.setTextColor(getResources().getColor(R.color.dito_text_black));
					}
				}
				if(duration != null){
					duration.setText(item.getDuration());
				}
			}
			return v;
		}
	}
	
	private static class AudioChapterItem{
		String name;
		String duration;
		
		public AudioChapterItem(String name, String duration){
			this.name = name;
			this.duration = duration;
		}
		
		public String getName(){
			return name;
		}
		
		public String getDuration(){
			return duration;
		}
	}

}
