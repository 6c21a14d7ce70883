/*
 * Drives the launched main activity in Robolectric with clips made by Clips and checks what the
 * user sees and what is left behind. The tests cover opening clips that arrive only after launch,
 * the blended preview, the exit dialog and its three answers, playback toggled by touch and
 * seeking with the seek bar. Results of started activities are fed back by hand through
 * receiveResult, after the test has checked their request codes.
 */
package com.rallalor.clonevideoOrg;

import static com.rallalor.clonevideoOrg.Clips.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Instrumentation;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	@Test
	public void opensTheClipsOnceTheyArriveAndShowsThemBlended() throws Exception {
		// The clips are written to a temporary folder first and moved in one at a time after
		// launch, so the app starts with none in its folder.
		File made = java.nio.file.Files.createTempDirectory("clips").toFile();
		make(new File(made, "DramaVideo_1.mp4"), 20, 20, GREEN, GREEN, 440);
		make(new File(made, "DramaVideo_2.mp4"), 20, 20, MAGENTA, MAGENTA, 1000);
		Activity app = launch();
		run(300);
		new File(made, "DramaVideo_2.mp4").renameTo(new File(folder(), "DramaVideo_2.mp4"));
		run(300);
		// With only clip 2 present, the app must hold no file in the clips' folder open.
		assertEquals(0, openClips());
		new File(made, "DramaVideo_1.mp4").renameTo(new File(folder(), "DramaVideo_1.mp4"));
		run(300);
		assertEquals(20, ((SeekBar) app.findViewById(R.id.seekBar1)).getMax());
		assertColour(GREEN, preview(app, 0));
		// Column 88 is the middle of the 176-pixel frame, where the two colours mix: green 00C800
		// and magenta C800C8 average per channel to 64, 64, 64.
		assertColour(0x646464, preview(app, 88));
		assertColour(MAGENTA, preview(app, 175));
	}

	/** Checks that the exit dialog was started for its result, taps one of its buttons and hands the answer back. */
	static void answerExit(Activity app, int button) {
		IntentForResult started = shadowOf(app).getNextStartedActivityForResult();
		// 0x81 is the request code for the exit dialog, which sets it apart from the folder
		// picker's 0x80 further down.
		assertEquals(0x81, started.requestCode);
		assertEquals(DoyouWantToExitActivity.class.getName(), started.intent.getComponent().getClassName());
		Activity dialog = Robolectric.buildActivity(DoyouWantToExitActivity.class, started.intent).setup().get();
		dialog.findViewById(button).performClick();
		// Hands the dialog's result code and intent to the main activity, as the system would when
		// the dialog closes.
		shadowOf(app).receiveResult(started.intent, shadowOf(dialog).getResultCode(), shadowOf(dialog).getResultIntent());
	}

	@Test
	public void exitAsksFirstAndYesDeletesTheClips() throws Exception {
		Activity app = launchWithClips();
		app.onBackPressed();
		answerExit(app, R.id.button_No);
		assertFalse(app.isFinishing());
		assertEquals(2, folder().list().length);

		// The cancel button opens the exit dialog again for each answer that follows.
		app.findViewById(R.id.button_cancel).performClick();
		answerExit(app, R.id.button_save);
		IntentForResult picker = shadowOf(app).getNextStartedActivityForResult();
		assertEquals(0x80, picker.requestCode);
		assertEquals(SelectFolderActivity.class.getName(), picker.intent.getComponent().getClassName());
		assertFalse(app.isFinishing());

		app.findViewById(R.id.button_cancel).performClick();
		answerExit(app, R.id.button_yes);
		assertTrue(app.isFinishing());
		assertEquals(0, folder().list().length);
		MainActivity main = (MainActivity) app;
		// Destroy is run by hand because finishing does not destroy the activity in Robolectric;
		// the callback and open-file checks below come after it.
		new Instrumentation().callActivityOnDestroy(main);
		assertFalse(main.mHandlerDataProc.hasCallbacks(main.mDataProcThread));
		assertFalse(main.mHandlerPlay.hasCallbacks(main.mPlayBackThread));
		assertEquals(0, openClips());
	}

	@Test
	public void aLiftOnThePreviewPlaysAndPausesAndPlaybackRewindsAtTheEnd() throws Exception {
		Activity app = launchWithClips();
		View preview = app.findViewById(R.id.imageView1), icon = app.findViewById(R.id.imageView2);
		SeekBar seekBar = (SeekBar) app.findViewById(R.id.seekBar1);
		// One ACTION_UP event at (10, 10) is reused for each tap; a lift alone toggles playback,
		// with no press before it.
		MotionEvent lift = MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10, 10, 0);
		preview.dispatchTouchEvent(lift);
		assertEquals(View.GONE, icon.getVisibility());
		run(150);
		int reached = seekBar.getProgress();
		assertTrue(reached > 0);

		preview.dispatchTouchEvent(lift);
		assertEquals(View.VISIBLE, icon.getVisibility());
		run(150);
		// While paused, the progress must not move.
		assertEquals(reached, seekBar.getProgress());

		preview.dispatchTouchEvent(lift);
		// Within 600 ms playback reaches the end, rewinds to 0 and shows the play icon again.
		run(600);
		assertEquals(0, seekBar.getProgress());
		assertEquals(View.VISIBLE, icon.getVisibility());
	}

	@Test
	public void movingTheSeekBarShowsThatFrame() throws Exception {
		Activity app = launchWithClips();
		SeekBar seekBar = (SeekBar) app.findViewById(R.id.seekBar1);
		// Frame 15 lies past the colour change at frame 10, so clip 1 shows grey at the left edge
		// and clip 2 green at the right edge.
		seekBar.setProgress(15);
		run(150);
		assertColour(GREY, preview(app, 0));
		assertColour(GREEN, preview(app, 175));
		// Seeking back to frame 5, before the change, must show the first colours again.
		seekBar.setProgress(5);
		run(150);
		assertColour(GREEN, preview(app, 0));
		assertColour(MAGENTA, preview(app, 175));
	}
}
