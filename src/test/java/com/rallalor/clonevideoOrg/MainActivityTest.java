package com.rallalor.clonevideoOrg;

import static com.rallalor.clonevideoOrg.Clips.*;
import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.widget.SeekBar;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	@Test
	public void opensTheClipsOnceTheyArriveAndShowsThemBlended() throws Exception {
		File made = new File(System.getProperty("java.io.tmpdir"), "open");
		made.mkdirs();
		make(new File(made, "DramaVideo_1.mp4"), 20, 20, GREEN, GREEN, 440);
		make(new File(made, "DramaVideo_2.mp4"), 20, 20, MAGENTA, MAGENTA, 1000);
		Activity app = launch();
		run(300);
		for (File clip : made.listFiles())
			clip.renameTo(new File(folder(), clip.getName()));
		run(300);
		assertEquals(20, ((SeekBar) app.findViewById(R.id.seekBar1)).getMax());
		assertColour(GREEN, preview(app, 0));
		assertColour(0x646464, preview(app, 88));
		assertColour(MAGENTA, preview(app, 175));
	}
}
