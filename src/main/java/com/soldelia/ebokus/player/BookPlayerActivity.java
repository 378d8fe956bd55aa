/*
 * Plays an audiobook whose tracks are the MP3 files in the book's download folder, reusing one
 * MediaPlayer for every track. On create, LoadContentTask lists and sorts the track files. The
 * resume point comes either from the locally saved chapter and position or, when the saved data is
 * flagged as updated with remote read progress, from the book's overall read percentage once a
 * background thread has measured every track's duration. startChapter resets the player and
 * prepares it asynchronously, and onPrepared applies the pending start offset, restarts the
 * ProgressUpdate loop and resumes playback if it was running. Every 15 loop runs the position is
 * saved locally, and ListenMetaDataTask sends the percentage to the server and database before
 * BookShelfSyncService is started.
 */
package com.soldelia.ebokus.player;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnBufferingUpdateListener;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnErrorListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.media.MediaPlayer.OnSeekCompleteListener;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;

import com.soldelia.ebokus.R;
import com.soldelia.ebokus.app.AbstractDropDownActivity;
import com.soldelia.ebokus.app.SoldeliaApplication;
import com.soldelia.ebokus.app.BookShelfSyncService;
import com.soldelia.ebokus.download.DownloadFolder;
import com.soldelia.ebokus.image.ImageHandler;
import com.soldelia.ebokus.image.ImageHandler.ImageCallback;
import com.soldelia.ebokus.model.Book;
import com.soldelia.ebokus.persistence.AudioBookPersistHolder;
import com.soldelia.ebokus.persistence.EpubPersister;
import com.soldelia.ebokus.reader.AbstractReaderActivity;
import com.soldelia.ebokus.util.FileUtil;
import com.soldelia.ebokus.util.Logg;
import com.soldelia.ebokus.util.exception.SoldeliaException;
import com.soldelia.ebokus.view.ErrorDialog;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The activity is itself the listener for every callback of the shared MediaPlayer, so the
 * callbacks below all act on the current track's state.
 */
public class BookPlayerActivity extends Activity implements
		OnPreparedListener, OnErrorListener, OnCompletionListener,
		OnSeekCompleteListener, OnBufferingUpdateListener {

	private static final String LOG_TAG = "BookPlayerActivity.";

	private TextView mediaTitle, mediaAuthor;
	private TextView progressTime, progressTimeLeft, trackNumberInfo;
	private TextView pageNoView;
	private MediaPlayer mediaPlayer;
	private ImageButton playButton, rewindTo, forwardTo;
	private SeekBar seekBar;
	private CallListener callListener;
	private SoldeliaApplication app;
	private Book book;
	private Animation circleFadeIn, circleFadeOut;
	protected PlayBackButtonListener buttonListener;
	/**
	 * Duration of each track in milliseconds, indexed like contents. A track whose file fails to
	 * prepare keeps 0, so it adds nothing to percentage math.
	 */
	protected int[] chapterDurationTimes;
	protected boolean isSeeking;
	/**
	 * Zero-based index into contents of the track that is loaded or being prepared.
	 */
	private final AtomicInteger chapter = new AtomicInteger(0);
	/**
	 * True only between onPrepared and the next reset. ProgressUpdate and the position math read
	 * the player only while it is set.
	 */
	private final AtomicBoolean isPrepared = new AtomicBoolean(false);
	/**
	 * Playback position inside the current track, in milliseconds, mirrored into the seek bar
	 * whose max is the track duration.
	 */
	private int currentProgress;
	private final ProgressUpdate progressUpdate = new ProgressUpdate();
	private String[] chapterNames;
	private Thread infoThread;
	private boolean playing, completed;
	/**
	 * The start* fields carry the requested offset from startChapter to onPrepared across the
	 * asynchronous prepare. Only one of the two use* flags is set at a time.
	 */
	private boolean useStartTime;
	private int startTime;
	private boolean useStartProgress;
	private double startProgress;
	private final AtomicInteger duration = new AtomicInteger();
	/**
	 * Set by the first error report so that only one error dialog is shown. Once set, it also
	 * suppresses pausing and track advancing.
	 */
	private final AtomicBoolean showingError = new AtomicBoolean(false);
	/**
	 * Absolute paths of the track files sorted as strings, so track order follows file names; null
	 * until LoadContentTask finishes.
	 */
	private ArrayList<String> contents;
	/**
	 * Set when remote progress must wait for track durations. The info thread checks it after
	 * measuring all tracks.
	 */
	private boolean shouldWaitForMetadata;
	private AtomicBoolean loadTrackInfosIsDone = new AtomicBoolean();
	private AtomicBoolean loadTracksIsDone = new AtomicBoolean();

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		loadTrackInfosIsDone.set(false);
		loadTracksIsDone.set(false);
		try {
			// get book to render and begin rendering
			book = getBook();
			// A missing intent, data URI or database row yields null here, and the activity closes
			// without showing a dialog.
			if (book == null) {
				finish();
				return;
			}
			setContentView(R.layout.book_player);
			setupViews();
			// Track discovery runs off the UI thread; player setup and the resume logic continue
			// in its onPostExecute.
			new LoadContentTask().execute();
			callListener = new CallListener();
			TelephonyManager tm = (TelephonyManager) this
					.getSystemService(Context.TELEPHONY_SERVICE);
			tm.listen(callListener, PhoneStateListener.LISTEN_CALL_STATE);
		} catch (Throwable t) {
			Logg.e(LOG_TAG + "Failed starting media player activity: "
					+ t.getMessage());
			String message = this.getResources().getString(
					R.string.dialog_error_no_content);
			// Database errors wrapped by getBook and any view setup failure end up here.
			ErrorDialog.showErrorDialog(this, true, message, true);
		}
	}

	private void setFonts() {
		SoldeliaApplication app = (SoldeliaApplication) getApplication();
		Typeface milo = app.getMiloSerifTF();
		pageNoView.setTypeface(milo);
		progressTime.setTypeface(milo);
		progressTimeLeft.setTypeface(milo);
		trackNumberInfo.setTypeface(milo);
		mediaTitle.setTypeface(milo);
		mediaAuthor.setTypeface(milo);
	}

	private void onPrepareMediaPlayer() {
		try {
			// The player is created only once; later tracks reuse it via reset in startChapter.
			if (mediaPlayer == null) {
				mediaPlayer = new MediaPlayer();
				mediaPlayer.setOnPreparedListener(this);
				mediaPlayer.setOnErrorListener(this);
				mediaPlayer.setOnCompletionListener(this);
				mediaPlayer.setOnSeekCompleteListener(this);
				mediaPlayer.setOnBufferingUpdateListener(this);
				// The new player is put into the idle state before it is configured.
				mediaPlayer.reset();
				mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
			}
		} catch (Throwable t) {
			Logg.e(LOG_TAG + "Failed preparing media player: " + t.getMessage());
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Without loaded tracks there is no progress to compute.
		if (contents != null)
			syncProgress();
		// The duration-measuring thread is interrupted only when the activity is really closing.
		// Its loop checks the flag before each track.
		if (isFinishing())
			if (infoThread != null)
				if (infoThread.isAlive())
					infoThread.interrupt();
	}

	void syncProgress() {
		// The server sync task runs first; the sync service is started whether it succeeds or
		// fails.
		persistBook(new UpdateListenProgressCallBack() {

			@Override
			public void onFinnish() {
				performSync();
			}

			@Override
			public void onFailed(Exception e) {
				performSync();
			}

			private void performSync() {
				app.setReadProgressPersisted(true);
				Intent intent = new Intent(BookPlayerActivity.this,
						BookShelfSyncService.class);
				startService(intent);
			}
		});
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Pausing here also saves the current chapter and position locally before the player is
		// released.
		stopPlaying();
		TelephonyManager tm = (TelephonyManager) this
				.getSystemService(Context.TELEPHONY_SERVICE);
		// LISTEN_NONE unregisters the call listener registered in onCreate; a player closed for an
		// unknown book never registered one.
		if (callListener != null)
			tm.listen(callListener, PhoneStateListener.LISTEN_NONE);
		isPrepared.set(false);
		if (mediaPlayer != null) {
			mediaPlayer.release();
		}
	}

	private void persistBook() {
		// Writes the chapter index and in-track millisecond position to local prefs keyed by book
		// id. LoadContentTask reads them back on the next start.
		Logg.d(LOG_TAG + "----- Persisting audio chapter " + chapter
				+ " progress " + currentProgress);
		AudioBookPersistHolder holder = new AudioBookPersistHolder(
				chapter.get(), currentProgress, false);
		EpubPersister.saveAudioBookPrefs(this, holder, book.getBookId());
	}

	public static void show(Context context, String bookId) {
		Intent intent = new Intent(context, BookPlayerActivity.class);
		// The book id travels as the intent's data string, which getBook reads back with
		// getDataString.
		intent.setData(Uri.parse(bookId));
		context.startActivity(intent);
	}

	private void setupViews() {
		mediaTitle = (TextView) this.findViewById(R.id.text_media_title);
		mediaTitle.setText(book.getTitle());

		mediaAuthor = (TextView) this.findViewById(R.id.text_media_author);
		String author = book.getAuthorsAsOneString();
		mediaAuthor.setText(author);

		trackNumberInfo = (TextView) this.findViewById(R.id.currenttrack);

		if (seekBar == null) {
			seekBar = (SeekBar) this.findViewById(R.id.seek_bar);
			progressTime = (TextView) this.findViewById(R.id.progress_time);
			progressTimeLeft = (TextView) this
					.findViewById(R.id.progress_time_left);
		}
		seekBar.setProgress(0);
		// Seek bar units are milliseconds of the current track, because onPrepared sets its max to
		// the track duration.
		seekBar.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar arg0) {
				// The seek happens only on release, so dragging does not move playback. isSeeking
				// stops ProgressUpdate from overwriting the thumb meanwhile.
				mediaPlayer.seekTo(seekBar.getProgress());
				isSeeking = false;
				fadeOutPageNoView();
			}

			@Override
			public void onStartTrackingTouch(SeekBar arg0) {
				isSeeking = true;
				fadeInPageNoView();
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				if (fromUser) {
					// Only user drags update the floating time label; the progress loop's own
					// updates leave it untouched.
					pageNoView.setText(asTime(progress));
				}
			}
		});

		final ImageView chapters = (ImageView) this.findViewById(R.id.chapter);

		chapters.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent(BookPlayerActivity.this,
						AudioChapterDropDown.class);
				AbstractDropDownActivity.setLocationOnScreen(chapters, intent);
				int requestCode = 0;
				// The names and durations arrays stay null until the info thread fills them, so an
				// early tap passes nulls.
				intent.putExtra(AudioChapterDropDown.INTENT_CHAPTER_ARRAY, chapterNames);
				intent.putExtra(AudioChapterDropDown.INTENT_CHAPTER_DURATION_ARRAY, chapterDurationTimes);
				intent.putExtra(AudioChapterDropDown.INTENT_CHAPTER_CURRENT, chapter.get());
				BookPlayerActivity.this.startActivityForResult(intent,
						requestCode);

			}
		});

		final ImageView imageView = (ImageView) findViewById(R.id.imageview);

		ImageHandler imageHandler = ImageHandler.getInstance(this);

		// The returned drawable is shown at once, and the callback replaces it when the async load
		// delivers the cover.
		Drawable cover = imageHandler.getImageAsync(book,
				ImageHandler.CoverSize.XLARGE, new ImageCallback() {
					@Override
					public void imageLoaded(Drawable imageDrawable, String bookId) {
						imageView.setImageDrawable(imageDrawable);
					}
				});
		imageView.setImageDrawable(cover);

		buttonListener = new PlayBackButtonListener();
		playButton = (ImageButton) this.findViewById(R.id.button_play);
		rewindTo = (ImageButton) this.findViewById(R.id.button_rewindto);
		forwardTo = (ImageButton) this.findViewById(R.id.button_forwardto);

		pageNoView = (TextView) findViewById(R.id.reader_page_no_circle_text_view);
		setPageNoViewAnimation();

		setFonts();
	}

	/**
	 * Buttons get their listener only after content has loaded, so taps before that do nothing in
	 * this code.
	 */
	private void enableButtons(OnClickListener listener, ImageButton... buttons) {
		for (ImageButton b : buttons) {
			b.setEnabled(true);
			b.setOnClickListener(listener);
		}
	}

	private void setPageNoViewAnimation() {
		circleFadeIn = AnimationUtils.loadAnimation(this, R.anim.fade_in);
		circleFadeOut = AnimationUtils.loadAnimation(this, R.anim.fade_out);

		// Fill-after keeps the circle at the animation's end state, so it stays hidden after
		// fading out until the next drag.
		circleFadeIn.setFillEnabled(true);
		circleFadeIn.setFillAfter(true);

		circleFadeOut.setFillEnabled(true);
		circleFadeOut.setFillAfter(true);
	}

	public void fadeInPageNoView() {
		if (pageNoView != null && circleFadeIn != null)
			pageNoView.startAnimation(circleFadeIn);
	}

	public void fadeOutPageNoView() {
		if (pageNoView != null && circleFadeOut != null)
			pageNoView.startAnimation(circleFadeOut);
	}

	/**
	 * The switch reads the "requestCode" extra set by the chapter list, not the requestCode
	 * argument. Only the chapter list's code is handled.
	 */
	@Override
	protected void onActivityResult(final int requestCode,
			final int resultCode, final Intent data) {
		if (data != null) {
			switch (data.getIntExtra(AbstractReaderActivity.REQUEST_CODE, 0)) {
			case AbstractReaderActivity.REQUEST_CODE_CHAPTER:
				if (resultCode == Activity.RESULT_OK) {
					// The chosen chapter starts from its beginning, because the int overload with
					// 0 performs no seek.
					final int chapter = data.getIntExtra(AbstractDropDownActivity.INTENT_RESULT_DATA, -1);
					startChapter(chapter, 0);
				} else {
					Logg.d(LOG_TAG + "Chapter activity was cancelled");
				}
				break;
			}
		}
	}

	/**
	 * Returns null when there is no intent or data string. Any database failure is rethrown as
	 * SoldeliaException for onCreate to handle.
	 */
	private Book getBook() throws SoldeliaException {
		try {
			Intent i = getIntent();
			if (i != null) {
				String bookId = i.getDataString();
				if (bookId != null) {
					app = (SoldeliaApplication) getApplication();
					return app.getDatabaseManager().get(bookId);
				}
			}
		} catch (Throwable t) {
			throw new SoldeliaException(LOG_TAG
					+ "Problem fetching book from database: ", t);
		}
		return null;
	}

	/**
	 * Starts to play the media
	 */
	private void startPlaying() {
		try {
			if (mediaPlayer != null) {
				// Plays whatever track is currently prepared, and sets playing so that later track
				// changes keep playing after prepare.
				mediaPlayer.start();
				toggleButton(R.drawable.book_player_pause_button_selector);
				playing = true;
			}
		} catch (Throwable t) {
			Logg.d(LOG_TAG + "Exception starting to play: " + t);
		}
	}

	/**
	 * Pauses current play
	 */
	private void stopPlaying() {
		if (mediaPlayer != null) {
			toggleButton(R.drawable.book_player_play_button_selector);
			// Once an error has been reported, the pause is skipped, but the position is still
			// persisted.
			if (!showingError.get() && mediaPlayer.isPlaying())
				mediaPlayer.pause();
			persistBook();
			playing = false;
		}
	}

	/**
	 * Starts new chapter
	 * 
	 * @param chapterToStart
	 *            the chapter index to start
	 */
	private void startChapter(int chapterToStart, int time) {
		// An int time is an absolute offset in milliseconds. A negative value counts back from the
		// track end, and 0 means start at the beginning.
		try {
			useStartTime = true;
			useStartProgress = false;
			startProgress = 0;
			startTime = time;
			startChapter(chapterToStart);
		} catch (Throwable t) {
			Logg.e(LOG_TAG + "Failed to find next chapter: " + t.getMessage());
		}
	}

	/**
	 * Starts new chapter
	 * 
	 * @param chapterToStart
	 *            the chapter index to start
	 */
	private void startChapter(int chapterToStart, double time) {
		// A double time is a fraction of the track length. For example, 0.25 on a 600000 ms track
		// seeks to 150000 ms.
		try {
			useStartTime = false;
			useStartProgress = true;
			startProgress = time;
			startTime = 0;
			startChapter(chapterToStart);
		} catch (Throwable t) {
			Logg.e(LOG_TAG + "Failed to find next chapter: " + t.getMessage());
		}
	}

	/**
	 * Starts new chapter
	 * 
	 * @param chapterToStart
	 *            the chapter index to start
	 */
	private void startChapter(int chapterToStart) throws Exception {
		// Quietly does nothing until both the player and the track list exist.
		if (mediaPlayer == null || contents == null) {
			return;
		}
		// Clearing the flag before reset stops the progress loop and position math from reading
		// the player while it is unprepared.
		isPrepared.set(false);
		chapter.set(chapterToStart);
		String uri = contents.get(chapter.get());
		Logg.d(LOG_TAG + "Start next chapter uri: " + uri);
		// Reset returns the player to idle so a new data source can be set; prepareAsync then ends
		// in onPrepared.
		mediaPlayer.reset();
		mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
		mediaPlayer.setDataSource(BookPlayerActivity.this, Uri.parse(uri));
		mediaPlayer.prepareAsync();
		updateViews(chapter.get());
	}

	/**
	 * Toggle button resource for either play or stop
	 * 
	 * @param resId
	 *            resource to play button
	 */
	private void toggleButton(final int resId) {
		// Posted to the UI thread because callers include the call-state listener and the duration
		// thread's remote resume.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				playButton.setImageResource(resId);
			}
		});
	}

	/**
	 * Update views needs to run on ui thread, must be run from the activity
	 * context.
	 */
	private void updateViews(final int chapter) {
		this.runOnUiThread(new Runnable() {
			public void run() {
				// The label shows a 1-based index. For example, chapter 2 of 8 tracks displays as
				// track 3 of 8.
				final int trackCount = contents.size();
				final String trackInfoText = getResources().getString(
						R.string.book_currenttrack_text, chapter + 1,
						trackCount);
				trackNumberInfo.setText(trackInfoText);
			}
		});
	}

	private void persistBook(UpdateListenProgressCallBack callback) {
		ListenMetaDataTask listenProgressTask = new ListenMetaDataTask(callback);
		listenProgressTask.execute();
	}

	/**
	 * Returns percent of the whole book listened. Until durations are known it counts whole tracks
	 * only. For example, chapter 2 of 8 gives 2 * 100 / 8 = 25.0.
	 */
	private double getListenProgress() {
		double progress = 0;
		if (loadTrackInfosIsDone.get() == false) {
			progress = (chapter.get() * 100) / (double) contents.size();
		} else {
			double totalDuration = 0;
			double listenSoFar = 0;
			// For durations [60000, 120000, 60000], chapter 1 and position 30000, this gives
			// listenSoFar 60000 + 30000 = 90000 of 240000, which is 37.5 percent.
			int i = 0;
			int chap = chapter.get();
			if (chapterDurationTimes != null) {
				for (int dur : chapterDurationTimes) {
					if (i < chap) {
						listenSoFar += dur;
					} else if (i == chap) {
						listenSoFar += currentProgress;
					}
					i++;
					totalDuration += dur;
				}
			}
			// With nothing listened the result stays 0, and the division is not performed.
			if (listenSoFar > 0) {
				listenSoFar = listenSoFar / totalDuration;
				progress = listenSoFar * 100;
			}
		}

		Logg.d(LOG_TAG + " progress:" + progress);

		return progress;
	}

	/**
	 * Turns the book's overall read percentage back into a chapter and an offset. It needs the
	 * track durations, so it does nothing until they are loaded.
	 */
	void loadRemoteProgress() {
		if (loadTrackInfosIsDone.get() && chapterDurationTimes != null) {
			double totalDuration = 0;
			for (int dur : chapterDurationTimes) {
				totalDuration += dur;
			}
			double readDuration = totalDuration * (book.getReadProgress() / 100.0);
			double dRemain = readDuration;
			int chapter = 0;
			// Whole tracks are subtracted while they fit. For example, 37.5 percent of [60000,
			// 120000, 60000] gives 90000, which leaves chapter 1 with 30000 ms remaining.
			for (int dur : chapterDurationTimes) {
				if (dRemain < dur) {
					break;
				} else {
					dRemain -= dur;
					chapter++;
				}
			}
			// A finished book (100 %) stays at the end of its last chapter.
			if (chapter == chapterDurationTimes.length) {
				chapter--;
				dRemain = chapterDurationTimes[chapter];
			}
			// When reached from the duration thread, this runs off the UI thread; startChapter's
			// view update goes through runOnUiThread.
			startChapter(chapter, (int) dRemain);
		}
	}

	/**
	 * Load additional information about the audio tracks
	 */
	private void loadTrackInfos() {
		infoThread = new Thread(new Runnable() {
			@Override
			public void run() {
				// Default names are "chapter title + number", starting at 1, and are filled before
				// any duration is measured.
				chapterNames = new String[contents.size()];
				for (int i = 0; i < chapterNames.length; ++i) {
					chapterNames[i] = getString(R.string.chapter_title) + " "
							+ (i + 1);
				}
				chapterDurationTimes = new int[contents.size()];
				for (int i = 0; i < contents.size(); ++i) {
					if (infoThread.isInterrupted()) {
						return;
					}
					chapterDurationTimes[i] = 0;
					// A separate throwaway player measures each file synchronously with prepare,
					// so the playing player is not disturbed.
					final MediaPlayer mp = new MediaPlayer();
					try {
						mp.reset();
						mp.setAudioStreamType(AudioManager.STREAM_MUSIC);
						mp.setDataSource(BookPlayerActivity.this,
								Uri.parse(contents.get(i)));
						mp.prepare();
						chapterDurationTimes[i] = mp.getDuration();
					} catch (IOException e) {
					} finally {
						mp.release();
					}
				}
				// Only after every track is measured does remote resume become possible. A resume
				// deferred by LoadContentTask is carried out here.
				loadTrackInfosIsDone.set(true);
				if (shouldWaitForMetadata)
					loadRemoteProgress();
			}
		});

		infoThread.start();
	}

	@Override
	public void onBufferingUpdate(MediaPlayer mp, int percent) {
		Logg.d(LOG_TAG + "onBufferingUpdate: percent: " + percent);
	}

	@Override
	public void onSeekComplete(MediaPlayer mp) {
		Logg.d(LOG_TAG + "onSeekComplete:currentPosition "
				+ mp.getCurrentPosition());
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		Logg.d(LOG_TAG + "onCompletion:currentPosition "
				+ mp.getCurrentPosition());
		// Auto-advance keeps the playing flag, so the next track starts playing in onPrepared.
		// After the last track, completed makes the play button restart from chapter 0.
		isPrepared.set(false);
		if (!showingError.get()) {
			if (this.chapter.get() < contents.size() - 1) {

				this.startChapter(chapter.get() + 1, 0);

			} else {
				playing = false;
				completed = true;
				toggleButton(R.drawable.audio_control_play_up);
			}
			// This reads the finished player's position right after startChapter has reset it for
			// the next track.
			currentProgress = mp.getCurrentPosition();
			seekBar.setProgress(currentProgress);
		}
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		Logg.e("Error in media player: " + what + " extra: " + extra);
		// getAndSet lets only the first error show a dialog. The dialog appears only when external
		// storage is unavailable; otherwise the error is just logged.
		if (!showingError.getAndSet(true)) {
			this.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (!app.getPhoneInfo().isExternalMemoryAvailable()) {
						String message = getString(R.string.error_no_sdcard);
						ErrorDialog.showErrorDialog(
								BookPlayerActivity.this, true,
								 message, true);
					}
				}
			});
		}
		// continue as if everything was ok
		mediaPlayer.reset();
		isPrepared.set(false);
		// Returning true marks the error as handled, so MediaPlayer does not follow it with
		// onCompletion.
		return true;
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		if (mediaPlayer != null) {
			Logg.d(LOG_TAG + "onPrepared:currentPosition "
					+ mp.getCurrentPosition());
			Logg.d(LOG_TAG + "onPrepared:duration " + mp.getDuration());

			seekBar.setMax(mp.getDuration());

			// The position that playback is prepared at is the current progress, also before the
			// seek has completed and before the first progress update.
			currentProgress = mediaPlayer.getCurrentPosition();
			if (useStartTime) {
				if (startTime > 0) {
					currentProgress = startTime;
					mediaPlayer.seekTo(currentProgress);
				} else if (startTime < 0) {
					currentProgress = mediaPlayer.getDuration() + startTime;
					mediaPlayer.seekTo(currentProgress);
				}
			} else if (useStartProgress) {
				if (startProgress > 0) {
					currentProgress = (int) (mediaPlayer.getDuration() * startProgress);
					mediaPlayer.seekTo(currentProgress);
				} else if (startProgress < 0) {
				}
			}

			seekBar.setProgress(currentProgress);
			// A loop still queued from the previous track is dropped, so only one runs.
			seekBar.removeCallbacks(progressUpdate);
			// The loop begins one second after prepare and reposts itself every 300 ms while
			// prepared.
			seekBar.postDelayed(progressUpdate, 1000);

			progressTimeLeft.setText(asTime(mediaPlayer.getDuration()));

			// Keep playing if playback was running when switching chapter
			if (playing) {
				mediaPlayer.start();
				toggleButton(R.drawable.audio_control_pause_up);
			}
			// The stored duration is set just before isPrepared, so readers that see prepared also
			// see this track's length.
			duration.set(mp.getDuration());
			isPrepared.set(true);
		}
	}

	/**
	 * Formats milliseconds as minutes:seconds with no hour field. For example, 125000 gives 02:05
	 * and 3725000 gives 62:05.
	 */
	public String asTime(int time) {
		int seconds = (time / 1000) % 60;
		int minutes = (time / 1000) / 60;
		return String.format("%02d:%02d", minutes, seconds);
	}

	/**
	 * Counts runs of this task. With the 300 ms repost below, 15 runs come to about
	 * 4.5 seconds between local saves and server syncs.
	 */
	private class ProgressUpdate implements Runnable {
		private static final int RUNS_BETWEEN_SAVING_BOOKMARK = 15;
		private int elapsedSinceSavingBookmark = 0;

		@Override
		public void run() {
			// When the player is not prepared, the loop stops rather than reposting; the next
			// onPrepared starts it again.
			if (isPrepared.get()) {
				currentProgress = mediaPlayer.getCurrentPosition();
				if (playing && !isSeeking) {
					seekBar.setProgress(currentProgress);
				}
				progressTime.setText(asTime(currentProgress));
				seekBar.postDelayed(this, 300);
				elapsedSinceSavingBookmark++;
				// Each save writes the local bookmark and then runs the server sync, which also
				// starts the sync service.
				if (elapsedSinceSavingBookmark >= RUNS_BETWEEN_SAVING_BOOKMARK) {
					persistBook();
					syncProgress();
					elapsedSinceSavingBookmark = 0;
				}
			}
		}
	}

	public class PlayBackButtonListener implements OnClickListener {

		@Override
		public void onClick(View v) {
			if (v == playButton) {
				togglePlay();
			} else if (v == rewindTo) {
				jumpChapter(-1);
			} else if (v == forwardTo) {
				jumpChapter(+1);
			}
		}

		/**
		 * Stepping past the last track is ignored, while stepping before the first restarts track
		 * 0. Either jump starts the track from its beginning.
		 */
		private void jumpChapter(int chapterDelta) {
			int nextChapter = chapter.get() + chapterDelta;
			if ((nextChapter) < contents.size()) {
				if (nextChapter < 0)
					nextChapter = 0;
				startChapter(nextChapter, 0);
			}
		}

		private void togglePlay() {
			if (mediaPlayer.isPlaying()) {
				toggleButton(R.drawable.audio_control_play_up);
				stopPlaying();
			} else {

				toggleButton(R.drawable.audio_control_pause_up);

				// After the last track has finished, play starts the book over from track 0, and
				// playing is set so onPrepared starts it.
				if (completed) {
					playing = true;
					completed = false;
					startChapter(0, 0);
				} else {
					startPlaying();
				}
			}
		}
	}

	private class CallListener extends PhoneStateListener {

		@Override
		public void onCallStateChanged(int state, String incomingNumber) {
			super.onCallStateChanged(state, incomingNumber);
			// Ringing and off-hook both pause and save the position. Other states, including idle,
			// leave playback as it is.
			switch (state) {
			case TelephonyManager.CALL_STATE_RINGING:
				stopPlaying();
				break;
			case TelephonyManager.CALL_STATE_OFFHOOK:
				stopPlaying();
				break;
			}
		}
	}

	private class LoadContentTask extends
			AsyncTask<Void, Void, ArrayList<String>> {

		File[] files;
		ArrayList<String> contentFiles = new ArrayList<String>();

		@Override
		public ArrayList<String> doInBackground(final Void... arg0) {
			try {
				// Lists only MP3 files in the book folder. Null means the folder or its files are
				// missing, which leads to the error dialog in onPostExecute.
				if (files == null) {
					File bookDir = DownloadFolder.getBookFolder(book
							.getBookId());
					if (!bookDir.exists()) {
						return null;
					}
					FileUtil.BasicFilter fileNameFilter = new FileUtil.BasicFilter(
							false, true, null, FileUtil.MP3_EXTENSION);
					files = bookDir.listFiles(fileNameFilter);
					if (files.length <= 0) {
						return null;
					}
				}
				for (File file : files) {
					Logg.d(LOG_TAG + "books file path: "
							+ file.getAbsolutePath());
					contentFiles.add(file.getAbsolutePath());
				}
				// Make sure we have a sorted list of files...
				if (contentFiles != null) {
					Collections.sort(contentFiles);
				}
				// The sorted list is published to the activity from the background thread, before
				// onPostExecute runs.
				contents = contentFiles;
			} catch (Throwable t) {
				Logg.e(LOG_TAG + "Failed loading content files from SD card."
						+ t);
				return null;
			}
			return contentFiles;
		}

		@Override
		public void onPostExecute(ArrayList<String> contents) {
			loadTracksIsDone.set(true);
			if (contents != null && contents.size() > 0) {
				final int trackCount = contents.size();
				final String trackInfoText = getResources().getString(
						R.string.book_currenttrack_text, 1, trackCount);
				trackNumberInfo.setText(trackInfoText);

				onPrepareMediaPlayer();

				AudioBookPersistHolder persisted = EpubPersister
						.getAudioBookPrefs(BookPlayerActivity.this,
								book.getBookId());
				// Local chapter and position are used unless the saved data is flagged as updated
				// with remote progress. That case needs track durations, so it runs now if they
				// are loaded or is deferred to the info thread.
				if (!persisted.updatedWithRemoteReadProgress) {
					Logg.d(LOG_TAG + "----Loaded book chapter "
							+ persisted.chapter + " progress "
							+ persisted.progress);
					startChapter(persisted.chapter, persisted.progress);
				} else {
					if (loadTrackInfosIsDone.get()) {
						loadRemoteProgress();
					} else {
						shouldWaitForMetadata = true;
					}
				}

				enableButtons(buttonListener, playButton, rewindTo, forwardTo);

				// Durations are measured after playback has been set up, so the first track can
				// start before every file is prepared.
				loadTrackInfos();
			} else {
				// An error already shown elsewhere suppresses this dialog. The message
				// distinguishes missing content from missing external storage.
				if (!showingError.getAndSet(true)) {
					Logg.e(LOG_TAG + " Content could not be found.");
					String message;
					if (app.getPhoneInfo().isExternalMemoryAvailable()) {
						message = getString(R.string.dialog_error_no_content);
					} else {
						message = getString(R.string.error_no_sdcard);
					}
					ErrorDialog.showErrorDialog(BookPlayerActivity.this, true,
							message, true);
				}
			}
		}
	}

	class ListenMetaDataTask extends AsyncTask<Object, Void, Boolean> {
		Exception e;
		UpdateListenProgressCallBack callBack;

		public ListenMetaDataTask(UpdateListenProgressCallBack callback) {
			this.callBack = callback;
		}

		@Override
		protected Boolean doInBackground(final Object... arg0) {
			try {
				double progress = getListenProgress();
				book.setReadProgress(progress);
				book.setReadDate(new Date().getTime());
				
				Logg.d(LOG_TAG + "Saving listening progress to server: "
						+ progress + "%");
				app.getSoldeliaService().setReadProgress(
						book.getCustomerBookId(), progress);
				Logg.d(LOG_TAG + "Saving read progress in DB: " + progress
						+ "%");
				book.setLastSynchronizedReadProgress(progress);
				book.setReadProgressSynchronized(true);
				app.getDatabaseManager().persist(book);
			} catch (SoldeliaException e) {
				// A failed server call still marks the progress as synchronized in the database,
				// and the error is kept for onFailed.
				try {
					book.setReadProgressSynchronized(true);
					app.getDatabaseManager().persist(book);
				} catch (SoldeliaException e1) {
				}
				this.e = e;
				return false;
			}
			return true;
		}

		@Override
		protected void onPostExecute(final Boolean result) {
			super.onPostExecute(result);
			if (result) {
				if (callBack != null) {
					callBack.onFinnish();
				}
			} else {
				// onFailed runs only when an exception was stored; a false result without one
				// calls neither method.
				if (e != null) {
					if (callBack != null) {
						callBack.onFailed(e);
					}
				}
			}
		}
	}

	/**
	 * Receives the outcome of ListenMetaDataTask on the UI thread, from its onPostExecute.
	 */
	public interface UpdateListenProgressCallBack {
		public abstract void onFinnish();

		public abstract void onFailed(Exception e);
	}
}
