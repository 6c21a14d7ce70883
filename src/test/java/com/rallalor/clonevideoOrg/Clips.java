package com.rallalor.clonevideoOrg;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.os.Looper;
import android.widget.ImageView;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ShortBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.stream.Stream;

import org.bytedeco.ffmpeg.global.avcodec;
import org.bytedeco.ffmpeg.global.avutil;
import org.bytedeco.javacv.FFmpegFrameRecorder;
import org.bytedeco.javacv.Frame;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Test helper: makes clips, starts the app as the launcher does and reads what it shows. */
class Clips {

	/**
	 * 0xRRGGBB values; make writes them into frames and assertColour compares against them.
	 */
	static final int GREEN = 0x00C800, MAGENTA = 0xC800C8, GREY = 0x606060;

	/** The folder the app reads DramaVideo_1.mp4 and DramaVideo_2.mp4 from. */
	static File folder() {
		// The folder is named after the package. mkdirs lets tests write clips into it before the
		// app starts.
		File folder = new File(Environment.getExternalStorageDirectory(), "com.rallalor.clonevideoOrg");
		folder.mkdirs();
		return folder;
	}

	/** A 176x144 clip at 10 fps with a mono AAC tone: colour a for the first change frames, then b. */
	static void make(File file, int frames, int change, int a, int b, double tone) throws Exception {
		make(file, frames, change, a, b, tone, avcodec.AV_CODEC_ID_AAC);
	}

	/**
	 * The codec parameter lets a clip carry MP3 audio instead of AAC.
	 */
	static void make(File file, int frames, int change, int a, int b, double tone, int audioCodec) throws Exception {
		avutil.av_log_set_level(avutil.AV_LOG_ERROR);
		// The last argument is the audio channel count: mono.
		FFmpegFrameRecorder recorder = new FFmpegFrameRecorder(file, 176, 144, 1);
		recorder.setFormat("mp4");
		recorder.setVideoCodec(avcodec.AV_CODEC_ID_MPEG4);
		recorder.setAudioCodec(audioCodec);
		recorder.setFrameRate(10);
		recorder.setVideoQuality(1);
		recorder.start();
		Frame frame = new Frame(176, 144, Frame.DEPTH_UBYTE, 3);
		// 4410 samples is a tenth of a second at 44100 Hz, so each 10 fps video frame gets exactly
		// its own audio.
		ShortBuffer samples = ShortBuffer.allocate(4410);
		// t keeps counting across frames, so the tone runs on without a jump at each frame edge.
		for (int i = 0, t = 0; i < frames; i++) {
			int colour = i < change ? a : b;
			ByteBuffer pixels = (ByteBuffer) frame.image[0];
			for (int p = 0; p < 176 * 144 * 3; p += 3)
				pixels.put(p, (byte) colour).put(p + 1, (byte) (colour >> 8)).put(p + 2, (byte) (colour >> 16));
			recorder.record(frame);
			samples.clear();
			while (samples.hasRemaining())
				samples.put((short) (8000 * Math.sin(2 * Math.PI * tone * t++ / 44100)));
			samples.flip();
			recorder.recordSamples(44100, 1, samples);
		}
		recorder.stop();
		recorder.release();
	}

	/** Starts the activity that the package's launch intent names, as a phone's launcher does. */
	static Activity launch() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		// asSubclass fails if the launch activity is not an Activity.
		Class<? extends Activity> type = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
		return Robolectric.buildActivity(type, launch).setup().get();
	}

	/**
	 * Launches the app on clip 1 (440 Hz), turning from green to grey and clip 2 (1000 Hz) from magenta to green at frame 10 of 20.
	 * Clip 1's audio is MP3, whose frames hold 1152 samples to AAC's 1024, so the two clips' audio and video frames do not pair up.
	 */
	static Activity launchWithClips() throws Exception {
		make(new File(folder(), "DramaVideo_1.mp4"), 20, 10, GREEN, GREY, 440, avcodec.AV_CODEC_ID_MP3);
		make(new File(folder(), "DramaVideo_2.mp4"), 20, 10, MAGENTA, GREEN, 1000);
		Activity app = launch();
		run(300);
		return app;
	}

	/** How many files in the clips' folder this process holds open. */
	static long openClips() throws Exception {
		// Canonical path, because the /proc/self/fd links point at resolved paths.
		String clips = folder().getCanonicalPath();
		try (Stream<Path> fds = Files.list(Paths.get("/proc/self/fd"))) {
			return fds.filter(fd -> {
				try {
					return Files.readSymbolicLink(fd).toString().startsWith(clips);
				} catch (Exception e) {
					// An fd that closes while the list is read, or is not a link, is not counted.
					return false;
				}
			}).count();
		}
	}

	/** Lets the main looper run its posted ticks for ms milliseconds. */
	static void run(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	/** The preview's pixel at column x of the middle row. */
	static int preview(Activity app, int x) {
		ImageView image = (ImageView) app.findViewById(R.id.imageView1);
		// Row 72 is the middle of the 144 rows. The mask drops alpha.
		return ((BitmapDrawable) image.getDrawable()).getBitmap().getPixel(x, 72) & 0xFFFFFF;
	}

	/**
	 * Allows 12 per channel for lossy encoding. For expected 0x00C800, green may be 0xBC to 0xD4.
	 */
	static void assertColour(int expected, int actual) {
		for (int shift = 0; shift < 24; shift += 8)
			assertTrue(String.format("expected %06x, was %06x", expected, actual),
					Math.abs((expected >> shift & 0xFF) - (actual >> shift & 0xFF)) <= 12);
	}
}
