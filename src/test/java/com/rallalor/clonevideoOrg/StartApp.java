package com.rallalor.clonevideoOrg;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.SeekBar;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The README's start command, not part of the test run: copies the two clips from -Dclips into
 * the app's folder, starts the app as the launcher does, prints the seek bar's maximum and saves
 * what the screen shows to target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	@Test
	public void start() throws Exception {
		// Files.copy throws if a clip already exists in the app's folder.
		for (String name : new String[] { "DramaVideo_1.mp4", "DramaVideo_2.mp4" })
			Files.copy(new File(System.getProperty("clips"), name).toPath(), new File(Clips.folder(), name).toPath());
		Activity app = Clips.launch();
		// Gives the app a second of looper time to open the clips before the screen is read.
		Clips.run(1000);
		System.out.println("seek bar maximum: " + ((SeekBar) app.findViewById(R.id.seekBar1)).getMax());
		View screen = app.getWindow().getDecorView();
		// Drawing the decor view gives real pixels only because of NATIVE graphics mode.
		Bitmap shot = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(shot));
		// Made absolute so the printed path can be opened from anywhere.
		File png = new File("target/screen.png").getAbsoluteFile();
		try (FileOutputStream out = new FileOutputStream(png)) {
			shot.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("screen: " + png);
	}
}
