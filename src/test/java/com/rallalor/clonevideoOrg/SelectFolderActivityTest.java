/*
 * Tests the folder picker on its own and as the last step of saving the merged clip. The save test
 * runs the app with two clips, picks Movies through the picker, passes the picker's result back
 * and then decodes the saved file. It checks the colours of one frame, counts frames and audio
 * samples, and uses a Goertzel filter to confirm that both clips' tones are in the audio. The
 * other tests cover moving between folders and refusing an empty file name.
 */
package com.rallalor.clonevideoOrg;

import static com.rallalor.clonevideoOrg.Clips.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ShortBuffer;

import org.bytedeco.javacv.FFmpegFrameGrabber;
import org.bytedeco.javacv.Frame;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SelectFolderActivityTest {

	File root = Environment.getExternalStorageDirectory();

	/**
	 * Clicks the first entry whose text matches; if none matches nothing happens, and later
	 * assertions fail instead.
	 */
	static void tap(ListView list, String entry) {
		for (int i = 0; i < list.getCount(); i++)
			if (entry.equals(list.getItemAtPosition(i))) {
				list.performItemClick(null, i, i);
				return;
			}
	}

	static String shown(Activity picker) {
		return ((TextView) picker.findViewById(R.id.folder_path)).getText().toString();
	}

	@Test
	public void savesTheMergedClipToThePickedFolder() throws Exception {
		// Movies is made before launch so that it is listed when the picker opens at root.
		new File(root, "Movies").mkdirs();
		Activity app = launchWithClips();
		app.findViewById(R.id.button_edit).performClick();
		ShadowActivity.IntentForResult started = shadowOf(app).getNextStartedActivityForResult();
		assertEquals(SelectFolderActivity.class.getName(), started.intent.getComponent().getClassName());

		// The picker is built with the same intent the main activity started, as the system would
		// do.
		Activity picker = Robolectric.buildActivity(SelectFolderActivity.class, started.intent).setup().get();
		tap((ListView) picker.findViewById(R.id.folder_list), "Movies");
		((EditText) picker.findViewById(R.id.file_name)).setText("merged");
		picker.findViewById(R.id.folder_ok).performClick();
		shadowOf(app).receiveResult(started.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
		// Waits in real time, up to 60 s, idling the main looper every 20 ms, until a toast has
		// appeared and the latest dialog is no longer showing.
		for (long end = System.currentTimeMillis() + 60000; System.currentTimeMillis() < end
				&& (ShadowToast.getLatestToast() == null || ShadowDialog.getLatestDialog().isShowing());) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}

		// The saved file is the picked folder plus the typed name with ".mp4" added.
		File saved = new File(root, "Movies/merged.mp4");
		assertEquals("Video successfully saved at " + saved, ShadowToast.getTextOfLatestToast());
		assertEquals(Uri.fromFile(saved), shadowOf(app.getApplication()).getBroadcastIntents().get(0).getData());
		FFmpegFrameGrabber grabber = new FFmpegFrameGrabber(saved);
		grabber.start();
		int frames = 0;
		short[] audio = new short[0];
		for (Frame frame; (frame = grabber.grabFrame()) != null;) {
			// frames counts only image frames; the sixth one (index 5) comes before the change at
			// frame 10, so it still shows green and magenta.
			if (frame.image != null && frames++ == 5) {
				ByteBuffer pixels = (ByteBuffer) frame.image[0];
				// With 3 bytes per pixel, offsets 6 to 8 are pixel 2 near the left edge and 510 to
				// 512 are pixel 170 near the right; the byte at the highest offset is read as red,
				// matching how Clips.make writes colours.
				int row = 72 * frame.imageStride;
				assertColour(GREEN, (pixels.get(row + 8) & 0xFF) << 16 | (pixels.get(row + 7) & 0xFF) << 8 | pixels.get(row + 6) & 0xFF);
				assertColour(MAGENTA, (pixels.get(row + 512) & 0xFF) << 16 | (pixels.get(row + 511) & 0xFF) << 8 | pixels.get(row + 510) & 0xFF);
			}
			if (frame.samples != null) {
				// Only channel 0 is read, since the clips were recorded in mono.
				ShortBuffer samples = (ShortBuffer) frame.samples[0];
				int at = audio.length;
				audio = java.util.Arrays.copyOf(audio, at + samples.remaining());
				samples.get(audio, at, samples.remaining());
			}
		}
		int rate = grabber.getSampleRate();
		grabber.stop();
		assertTrue("frames: " + frames, Math.abs(frames - 20) <= 2);
		// Clips.make records 4410 samples per video frame, so 20 frames give at least 88200.
		assertTrue("samples: " + audio.length, audio.length >= 20 * 4410);
		// 700 Hz is used by neither clip and serves as the noise level; 440 Hz from clip 1 and
		// 1000 Hz from clip 2 must each be more than 100 times stronger.
		double noise = power(audio, 700, rate);
		assertTrue(power(audio, 440, rate) > 100 * noise);
		assertTrue(power(audio, 1000, rate) > 100 * noise);
	}

	/** Goertzel power of one frequency over the whole signal. */
	static double power(short[] audio, double hz, int rate) {
		// For example, at 44100 Hz and 1000 Hz the angle is about 0.1425 rad, giving k of about
		// 1.9797.
		double k = 2 * Math.cos(2 * Math.PI * hz / rate), s1 = 0, s2 = 0;
		for (short x : audio) {
			double s = x + k * s1 - s2;
			s2 = s1;
			s1 = s;
		}
		// The squared magnitude at hz, built from the last two filter states; it grows with signal
		// length, so it is only compared with other results over the same signal.
		return s1 * s1 + s2 * s2 - k * s1 * s2;
	}

	@Test
	public void goesIntoAFolderAndBackUpButNotAboveTheRoot() {
		new File(root, "Movies/Holiday").mkdirs();
		// Built without an intent, since the picker reads nothing from its caller.
		Activity picker = Robolectric.buildActivity(SelectFolderActivity.class).setup().get();
		ListView list = (ListView) picker.findViewById(R.id.folder_list);
		// At root the first entry is a folder name rather than "..".
		assertNotEquals("..", list.getItemAtPosition(0));
		tap(list, "Movies");
		assertEquals(new File(root, "Movies").getAbsolutePath(), shown(picker));
		assertEquals("..", list.getItemAtPosition(0));
		assertEquals("Holiday", list.getItemAtPosition(1));
		tap(list, "..");
		assertEquals(root.getAbsolutePath(), shown(picker));
	}

	@Test
	public void okWithoutANameStaysOpenAndReturnsNothing() {
		Activity picker = Robolectric.buildActivity(SelectFolderActivity.class).setup().get();
		picker.findViewById(R.id.folder_ok).performClick();
		// An empty name leaves the picker open with no result intent set.
		assertEquals(false, picker.isFinishing());
		assertNull(shadowOf(picker).getResultIntent());
		assertEquals("Enter a file name", ShadowToast.getTextOfLatestToast());
	}
}
