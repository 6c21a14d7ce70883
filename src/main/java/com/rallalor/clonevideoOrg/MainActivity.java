/*
 * Plays two clips as one split-screen picture and can encode that composite to a file. A tick on
 * the main thread every 100 ms opens both grabbers on first use. It then seeks them to the
 * slider's frame, merges the frames with ProcessImage and shows the result. A second tick every 15
 * ms advances the slider while playing, and a tap on the image toggles playing. Saving goes
 * through SelectFolderActivity and then the SaveImagesToSDCard task, which rereads both clips from
 * the start, merges picture and audio frame by frame, and posts message 7 when the file is
 * finished. The ticks, listeners and task share nSliderValue, isPlay, the grabbers and the frame
 * fields.
 */
package com.rallalor.clonevideoOrg;

import static org.bytedeco.opencv.global.opencv_core.*;
import static org.bytedeco.opencv.global.opencv_imgproc.*;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.Toast;

import java.io.File;
import java.nio.FloatBuffer;

import org.bytedeco.javacv.FFmpegFrameGrabber;
import org.bytedeco.javacv.FFmpegFrameRecorder;
import org.bytedeco.javacv.Frame;
import org.bytedeco.javacv.FrameGrabber;
import org.bytedeco.javacv.FrameRecorder;
import org.bytedeco.javacv.OpenCVFrameConverter;
import org.bytedeco.opencv.opencv_core.IplImage;

public class MainActivity extends Activity {

	/**
	 * Because the grab tick is this far apart, the picture refreshes at most ten times a second,
	 * whatever the playback speed.
	 */
	private static final int INTERVAL = 100; //milliseconds
	
	private static final String CLIPS_FOLDER_PATH = Environment.getExternalStorageDirectory() + File.separator + MainActivity.class.getPackage().getName();

	/**
	 * Set from the folder picker's result before the save task starts; the output path is folder +
	 * "/" + name + ".mp4".
	 */
	String selectedpath_save, FileName_save, Format_save;
	
	FFmpegFrameRecorder fRecorder;
	
	FFmpegFrameGrabber fGrabber_left, fGrabber_right;
	
	OpenCVFrameConverter.ToIplImage converter_left = new OpenCVFrameConverter.ToIplImage(), converter_right = new OpenCVFrameConverter.ToIplImage();
	
	ImageView image, playButton;
	
	Button button;
	
	ImageButton btnSave, btnExit;
	
	SharedPreferences app_preferences;
	
	/**
	 * While false, every grab tick tries again to open both clips.
	 */
	boolean isInitialized = false;
	
	/**
	 * -1 matches no slider value, so the first tick always decodes, even with the slider at 0.
	 */
	int nCurrentDisplayFrame = -1;
	
	/**
	 * Target frame shared by the seek bar listener, the playback tick and the grab tick.
	 */
	int nSliderValue = 0;
	
	private SeekBar seekBar_play;
	
	/**
	 * The RGBA image is allocated once, at the first frame's size, and reused as the source for
	 * the bitmap.
	 */
	IplImage captured_frame_left = null, captured_frame_right = null, captured_frameRGBA = null;
	
	Bitmap bitmap = null;
	
	MainActivity pContext = null;
	
	boolean isPlay = false;
	
	/**
	 * end_vanish_FrameID and totalFrames take the left clip's frame count once the grabbers open.
	 * Until then totalFrames is 0, so a started playback stops after one step: 1 > 0 resets the
	 * slider to 0.
	 */
	int start_vanish_FrameID = 0, end_vanish_FrameID = 100, totalFrames = 0;
	float fVisibilityValue = 0.9f;
	
	/**
	 * Created during field setup, so it runs messages on the main thread. For what == 7 it
	 * rebuilds the saved path from the fields, shows a toast and broadcasts a media-scan request,
	 * so gallery apps can list the new file.
	 */
	final Handler handler = new Handler() {
		@Override
    	public void handleMessage(Message msg) {
    		if(msg.what == 7)
    		{
    			File dir = new File(selectedpath_save);
    			String str = dir + "/" + FileName_save + ".mp4";
    			String data = "Video successfully saved at " + str;
    			Toast.makeText(MainActivity.this, data, Toast.LENGTH_LONG).show();
				File f = new File(str);
				Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
				Uri contentUri = Uri.fromFile(f);
				mediaScanIntent.setData(contentUri);
				MainActivity.this.sendBroadcast(mediaScanIntent);
    		}
            super.handleMessage(msg);
    	}
    };
    
    Handler mHandlerDataProc = new Handler();

    /**
     * Grabs and shows a frame, then posts itself again. Since the handler belongs to the main
     * thread, decoding runs there. The next run is queued only after the grab, so a slow decode
     * stretches the period past 100 ms.
     */
    Runnable mDataProcThread = new Runnable()
    {	
		public void run()
		{
			GrabFrameUpdateGUI();
			mHandlerDataProc.postDelayed(mDataProcThread, INTERVAL);
		}
    };
    
    Handler mHandlerPlay = new Handler();

    /**
     * Advances the slider one frame every 15 ms while playing, about 6.7 steps per 100 ms grab
     * tick, so most stepped frames are never shown. With totalFrames 300, the step to 301 stops
     * playback, rewinds to 0 and shows the play icon again.
     */
    Runnable mPlayBackThread = new Runnable()
    {	
		public void run()
		{
			pContext.runOnUiThread(new Runnable(){
				public void run(){
					if(isPlay)
					{
						nSliderValue++;
						if(nSliderValue > totalFrames)
						{
							isPlay = false;
							nSliderValue = 0;
							playButton.setVisibility(ViewGroup.VISIBLE);
						}
						// setProgress calls onProgressChanged, which writes the same value back
						// into nSliderValue; the grab tick then seeks to it.
						seekBar_play.setProgress(nSliderValue);
					}
				}
			});
			mHandlerPlay.postDelayed(mPlayBackThread, 15); 
		}
    };
    
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		
		// Kept for the runOnUiThread calls in the runnables.
		pContext = MainActivity.this;
		
		// The clips folder is where the two source clips are expected; creating it does not create
		// the clips.
		File clipsFolder = new File(CLIPS_FOLDER_PATH);
		if (!clipsFolder.exists())
			clipsFolder.mkdirs();
		
		image = findViewById(R.id.imageView1);
		
		playButton = findViewById(R.id.imageView2);
		
		btnSave = findViewById(R.id.button_edit);
		btnSave.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
            	isPlay = false;
            	playButton.setVisibility(ViewGroup.VISIBLE);
				Intent localIntent = new Intent(getApplicationContext(), SelectFolderActivity.class);
				localIntent.putExtra("actionName", "SaveToSDCard");
				startActivityForResult(localIntent, 0x80);
            }
        });
         
        btnExit = findViewById(R.id.button_cancel);

        btnExit.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                		
                		Intent exitIntent = new Intent(getApplicationContext(),DoyouWantToExitActivity.class);
                		startActivityForResult(exitIntent, 0x81);
                }
            });
        
        // Only ACTION_UP toggles play, so one tap toggles once. Returning true for every event
        // accepts the ACTION_DOWN, and the view delivers the matching ACTION_UP only when the down
        // was accepted.
        image.setOnTouchListener(new OnTouchListener() {
    			@Override
    			public boolean onTouch(View v, MotionEvent event) {
    				final int action = event.getAction();
    				switch (action) {    					
    					case MotionEvent.ACTION_UP:
    					{
    						isPlay = !isPlay;
    						if(!isPlay)
    							playButton.setVisibility(ViewGroup.VISIBLE);
    						else
    							playButton.setVisibility(ViewGroup.GONE);
    					}
    					break;					
    					default:
    						break;
    				}	
    				return true;
    			}
    	});
		
        seekBar_play = findViewById(R.id.seekBar1);
        // The range is 100 only until the clips open; GrabFrameUpdateGUI then sets it to the left
        // clip's frame count.
        seekBar_play.setMax(100);
		seekBar_play.setOnSeekBarChangeListener(new OnSeekBarChangeListener() 
		{
			int progress = 0;
			
			@Override
			public void onStopTrackingTouch(SeekBar arg0) {
			}
			
			@Override
			public void onStartTrackingTouch(SeekBar arg0) {
			}
			
			@Override
			public void onProgressChanged(SeekBar arg0, int progresValue, boolean arg2) {
				nSliderValue = progresValue;
			}
		});
		
		// Each start calls its runnable directly, so the first grab, and the opening of both
		// clips, happens before onCreate returns; after that each runnable reschedules itself.
		startGUIUpdateTask();
		
		startPlayBackThread();
	}
	
	@Override
	public void onBackPressed()
	{		
		// Back goes through the same exit prompt as the exit button, with the same request code.
		Intent exitIntent = new Intent(getApplicationContext(),DoyouWantToExitActivity.class);
		startActivityForResult(exitIntent, 0x81);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// 0x80 is the folder picker and 0x81 the exit prompt. A RESULT_CANCELED from either leaves
		// the screen as it is.
		if (0x80 == requestCode) {
			if (RESULT_OK == resultCode) {
				isPlay = false;
				playButton.setVisibility(ViewGroup.VISIBLE);
				// The extras are stored in fields because the background task and the completion
				// handler read them later.
				selectedpath_save = data.getExtras().getString("FolderPath");
				FileName_save = data.getExtras().getString("FileName");
				Format_save = data.getExtras().getString("Format");
				// Keeps the screen on while encoding; the flag is cleared only on the exit path
				// below.
				getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
				new SaveImagesToSDCard().execute("1");
			}
		} else if (0x81 == requestCode) {
			if (RESULT_OK == resultCode) {
				getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
				finish();
				return;
			} else if (RESULT_FIRST_USER == resultCode)
			{
				Intent localIntent = new Intent(getApplicationContext(), SelectFolderActivity.class);
				localIntent.putExtra("actionName", "SaveToSDCard");
				startActivityForResult(localIntent, 0x80);
			}
			        	
		}
	}
	
	void GrabFrameUpdateGUI()
	{
		if(!isInitialized)
		{
			// Built the same way as CLIPS_FOLDER_PATH, from the external storage root and the
			// package name.
			String clipsFolderPath = Environment.getExternalStorageDirectory() + File.separator + this.getClass().getPackage().getName();
			
			// The left grabber reads DramaVideo_2 and the right one DramaVideo_1. ProcessImage
			// pastes the right frame's left part into the left frame, so the screen shows
			// DramaVideo_1 on the left and DramaVideo_2 on the right.
			fGrabber_left = new FFmpegFrameGrabber(clipsFolderPath + File.separator + "DramaVideo_2.mp4");
			fGrabber_right = new FFmpegFrameGrabber(clipsFolderPath + File.separator + "DramaVideo_1.mp4");
			// RAW keeps audio in the decoder's own sample format. The save task mixes audio only
			// when both sides deliver FloatBuffer samples.
			fGrabber_left.setSampleMode(FrameGrabber.SampleMode.RAW);
			fGrabber_right.setSampleMode(FrameGrabber.SampleMode.RAW);
			
			try {
				fGrabber_left.start();
				fGrabber_right.start();
				isInitialized = true;
			} catch (FrameGrabber.Exception e1) {
				e1.printStackTrace();
				// Release both, so the grabber that did open is not left open when the next tick
				// makes new ones.
				try {
					fGrabber_left.release();
					fGrabber_right.release();
				} catch (FrameGrabber.Exception e2) {
					e2.printStackTrace();
				}
			}
			
			// The seek bar and playback end use only the left clip's length; 250 frames gives a
			// range of 0–250.
			if(isInitialized)
			pContext.runOnUiThread(new Runnable(){
				public void run(){
					seekBar_play.setMax(fGrabber_left.getLengthInFrames());
					end_vanish_FrameID = fGrabber_left.getLengthInFrames();
					totalFrames = fGrabber_left.getLengthInFrames();
				}
			});
			
		}
		
		// Decodes only when the slider has moved since the last shown frame, so a paused, unmoved
		// preview costs no decoding.
		if(nCurrentDisplayFrame != nSliderValue)
		{
			try 
			{
				// Both sides seek to the same index so that the two halves show the same moment. A
				// failed seek is only logged, and the grab still reads from wherever that grabber
				// stands.
				fGrabber_left.setFrameNumber(nSliderValue);
				fGrabber_right.setFrameNumber(nSliderValue);
			} catch (FrameGrabber.Exception e) 
			{
				e.printStackTrace();
			}
			
			try 
			{
				// Only the left grab decides whether anything is shown. If the right grab yields
				// no image, captured_frame_right keeps the clone from an earlier tick.
				if((captured_frame_left = converter_left.convert(fGrabber_left.grabImage())) != null)
				{
					IplImage grabbed_right = converter_right.convert(fGrabber_right.grabImage());
					if(grabbed_right != null)
						captured_frame_right = grabbed_right.clone();
					
					ProcessImage(captured_frame_left, captured_frame_right);
					
					// Created once from the first frame's size and reused. A 640×480 frame needs
					// 640·480·4 = 1,228,800 bytes in both the bitmap and the RGBA image.
					if(bitmap == null)
					{
						bitmap = Bitmap.createBitmap(captured_frame_left.width(),captured_frame_left.height(), Bitmap.Config.ARGB_8888);
					}
					
					if(captured_frameRGBA == null)
					{
						captured_frameRGBA = IplImage.create(captured_frame_left.width(), captured_frame_left.height(), IPL_DEPTH_8U, 4);
					}
					
					// The BGR-to-RGBA conversion gives four bytes per pixel in the byte order an
					// ARGB_8888 bitmap uses in memory, which copyPixelsFromBuffer copies straight
					// across.
					cvCvtColor(captured_frame_left, captured_frameRGBA, CV_BGR2RGBA);
					
					bitmap.copyPixelsFromBuffer(captured_frameRGBA.getByteBuffer());
					
					pContext.runOnUiThread(new Runnable(){
						public void run(){
							image.setImageBitmap(bitmap);
							// Recording the shown frame keeps the next tick from decoding it
							// again.
							nCurrentDisplayFrame = nSliderValue;	
						}
					});
				}
						
			} catch (FrameGrabber.Exception e) 
			{
				e.printStackTrace();
			}
			
		}
	}
	
	void startGUIUpdateTask() {
		mDataProcThread.run();
	}

	/**
	 * Removing the posted callback ends the self-rescheduling loop; startGUIUpdateTask restarts
	 * it.
	 */
	void stopGUIUpdateTask() {
		mHandlerDataProc.removeCallbacks(mDataProcThread);
	}
	
	void startPlayBackThread() {
		mPlayBackThread.run();
	}

	void stopPlayBackThread() 
	{
		mHandlerPlay.removeCallbacks(mPlayBackThread);
	}

    @Override 
    protected void onResume()
    { 
        super.onResume();
    } 
    
    @Override 
    protected void onPause()
    { 
        super.onPause();       
    } 

    @Override 
    protected void onDestroy()
    { 
        // Both ticks are stopped first so that no queued tick touches the grabbers after release.
        // The grabbers already exist because the first tick ran inside onCreate.
        stopGUIUpdateTask();
        stopPlayBackThread();
        try {
            fGrabber_left.release();
            fGrabber_right.release();
        } catch (FrameGrabber.Exception e) {
            e.printStackTrace();
        }
        super.onDestroy();
    } 
    /**
	 * Process the frames data: copies the left half of the right frame into
	 * the left frame and blends a 60 pixel wide seam between them.
	 */
	void ProcessImage(IplImage captured_frame_left, IplImage captured_frame_right) 
	{
		
		int INTERPOLATION_FACTOR = 60;
		int startX = 0, startY = 0;
		// Both images need the same size and type for cvCopy. For a width of 640, the region is
		// columns 0–289 (640/2 − 30 = 290 columns), copied from right into left.
		cvSetImageROI(captured_frame_left, cvRect( startX, startY, captured_frame_left.width()/2-30 , captured_frame_left.height()));
        cvSetImageROI(captured_frame_right, cvRect( startX, startY, captured_frame_right.width()/2-30 , captured_frame_right.height()));
        cvCopy(captured_frame_right,captured_frame_left);
        cvResetImageROI(captured_frame_left);
        cvResetImageROI(captured_frame_right);
        
        // The seam begins where the copied strip ends. For a width of 640 it covers columns
        // 290–349, about centred on the midline at 320.
        startX = captured_frame_left.width()/2-30;
        for(int i=0;i<INTERPOLATION_FACTOR;i++)
        {
	        cvSetImageROI(captured_frame_left, cvRect( startX+i, startY, 1 , captured_frame_left.height()));
	        cvSetImageROI(captured_frame_right, cvRect( startX+i, startY, 1 , captured_frame_right.height()));
	        
	        // alpha is the right frame's weight: 1.0 at i = 0, 0.5 at i = 30, and 1/60 at i = 59.
	        // The seam therefore fades from the right clip into the left one, and cvAddWeighted
	        // clamps each sum to 0–255.
	        double alpha = 1.0 - (double)i/INTERPOLATION_FACTOR;
	        double beta = ( 1.0 - alpha );
	    
	        cvAddWeighted(captured_frame_right, alpha, captured_frame_left, beta, 0.0, captured_frame_left);
	        
	        cvResetImageROI(captured_frame_left);
	        cvResetImageROI(captured_frame_right);
        }
	}
	
	/**
	 * Runs the encoding off the main thread. Each loop pass pairs left and right frames, edits the
	 * left frame's picture and audio, and records that left frame into one recorder. Percent
	 * progress is shown in a horizontal dialog.
	 */
	class SaveImagesToSDCard extends AsyncTask<String, Integer, String> {
				
		private ProgressDialog mProgressDialog;
		ProgressDialog mlDialog;
		
		MainActivity mlOuterAct;
		
		int myProgress;
				
		@Override
		protected String doInBackground(String... params){
			
			try {
				// Stopping and restarting both grabbers makes the encode read from the start of
				// each clip, wherever the preview had left them.
				fGrabber_left.stop();
				fGrabber_right.stop();
				
				fGrabber_left.start();
				fGrabber_right.start();
			} catch (FrameGrabber.Exception e) 
			{
				e.printStackTrace();
			}
			
			File dir = new File(selectedpath_save);
			if (!dir.exists())
				dir.mkdirs();
			
			String str = dir + "/" + FileName_save + "." + "mp4";
			int nW = fGrabber_left.getImageWidth();
			int nH = fGrabber_left.getImageHeight();
			// Output size and audio channel count come from the left clip alone.
			fRecorder = new FFmpegFrameRecorder(str, nW, nH, fGrabber_left.getAudioChannels());
  
			double frameRate = fGrabber_left.getFrameRate();
			double frameRateR = fGrabber_right.getFrameRate();
			// The lower of the two frame rates is used; 30 and 25 gives 25.
			if(frameRate < frameRateR)
				fRecorder.setFrameRate(frameRate);
			else
				fRecorder.setFrameRate(frameRateR);
					
			fRecorder.setFormat("3gp");

			fRecorder.setVideoBitrate(fGrabber_left.getVideoBitrate());

			try {
				fRecorder.start();
			} catch (FrameRecorder.Exception e) 
			{
				e.printStackTrace();
			}
			
			int currentFID=0;
			try {
				// The left clip's frame count is the denominator for the progress percentage.
				int nTotFr = fGrabber_left.getLengthInFrames();

				// A grabbed Frame carries a picture, audio or both. The branches below cover the
				// four picture/no-picture combinations, and the loop ends as soon as either clip
				// runs out.
				while (true) 
				{
					
					Frame frame_l = fGrabber_left.grabFrame();
					if (frame_l == null) {
						break;
					}
					Frame frame_r = fGrabber_right.grabFrame();
					if (frame_r == null) {
						break;
					}
					
					if(frame_l.image != null && frame_r.image != null)
					{
						// Audio is mixed 50/50 sample by sample; the loop runs over the left
						// buffer's capacity, and right samples past the end of the right buffer
						// count as silence.
						if (frame_l.samples != null
								&& frame_l.samples[0] instanceof FloatBuffer 
								&& frame_r.samples != null
        						&& frame_r.samples[0] instanceof FloatBuffer )
						{
					        FloatBuffer b = (FloatBuffer) frame_l.samples[0];
					        FloatBuffer r = (FloatBuffer) frame_r.samples[0];
					        FloatBuffer b1 = FloatBuffer.allocate(b.capacity());
					        b.rewind();
					        for (int i = 0; i < b.capacity(); i++) {
					            float a = b.get();
					            float r_data = r.hasRemaining() ? r.get() : 0;
					            // Each output sample is the average of the two inputs: left 0.8
					            // and right −0.2 give 0.3.
					            a = (float)(a * 0.5 + r_data * 0.5);
					            b1.put(a);
					        }
					        // flip sets the limit to the samples written and the position back to
					        // 0, so the recorder reads the mixed buffer from its start.
					        b1.flip();

					        // Putting the mix into the left frame makes record(frame_l) write the
					        // mixed audio.
					        frame_l.samples[0] = b1;
						}
						
						captured_frame_left = converter_left.convert(frame_l);
						captured_frame_right = converter_right.convert(frame_r).clone();
						// currentFID counts only frames with pictures, so passes that carry only
						// audio republish the same percentage.
						currentFID++;
						ProcessImage(captured_frame_left, captured_frame_right);
						fRecorder.record(frame_l);
					}
					else if(frame_l.image == null && frame_r.image == null)
					{
						if (frame_l.samples != null
								&& frame_l.samples[0] instanceof FloatBuffer 
								&& frame_r.samples != null
        						&& frame_r.samples[0] instanceof FloatBuffer )
						{
					        FloatBuffer b = (FloatBuffer) frame_l.samples[0];
					        FloatBuffer r = (FloatBuffer) frame_r.samples[0];
					        FloatBuffer b1 = FloatBuffer.allocate(b.capacity());
					        b.rewind();
					        for (int i = 0; i < b.capacity(); i++) {
					            float a = b.get();
					            float r_data = r.hasRemaining() ? r.get() : 0;
					            a = (float)(a * 0.5 + r_data * 0.5);
					            b1.put(a);
					        }
					        b1.flip();

					        frame_l.samples[0] = b1;
						}
						
						fRecorder.record(frame_l);
					}
					else if(frame_r.image == null)
					{
						// do-while reads at least once, because the current right frame is the one
						// with no picture.
						do 
						{
							frame_r = fGrabber_right.grabFrame();
						}while(frame_r != null && frame_r.image == null);
						
						if (frame_r == null) {
							break;
						}
						
						if (frame_l.samples != null
								&& frame_l.samples[0] instanceof FloatBuffer 
								&& frame_r.samples != null
        						&& frame_r.samples[0] instanceof FloatBuffer )
						{
					        FloatBuffer b = (FloatBuffer) frame_l.samples[0];
					        FloatBuffer r = (FloatBuffer) frame_r.samples[0];
					        FloatBuffer b1 = FloatBuffer.allocate(b.capacity());
					        b.rewind();
					        for (int i = 0; i < b.capacity(); i++) {
					            float a = b.get();
					            float r_data = r.hasRemaining() ? r.get() : 0;
					            a = (float)(a * 0.5 + r_data * 0.5);
					            b1.put(a);
					        }
					        b1.flip();

					        frame_l.samples[0] = b1;
						}
						
						captured_frame_left = converter_left.convert(frame_l);
						captured_frame_right = converter_right.convert(frame_r).clone();
						currentFID++;
						ProcessImage(captured_frame_left, captured_frame_right);
						fRecorder.record(frame_l);
					}
					else if(frame_l.image == null)	
					{
						
						// Left side gave audio only: record it and the left audio frames after it
						// unchanged until a video frame arrives, then pair it with the held right frame.
						fRecorder.record(frame_l);
						while (true) {
							frame_l = fGrabber_left.grabFrame();
							if(frame_l != null && frame_l.image == null)
								fRecorder.record(frame_l);
							else
								break;
						}
						// A null here means the left clip ended while skipping audio frames. In
						// the mix below, frame_r always has a picture, because earlier branches
						// took every case where it had none.
						if (frame_l != null)
						{
							if (frame_l.samples != null
									&& frame_l.samples[0] instanceof FloatBuffer 
									&& frame_r.samples != null
	        						&& frame_r.samples[0] instanceof FloatBuffer )
							{
						        FloatBuffer b = (FloatBuffer) frame_l.samples[0];
						        FloatBuffer r = (FloatBuffer) frame_r.samples[0];
						        FloatBuffer b1 = FloatBuffer.allocate(b.capacity());
						        b.rewind();
						        for (int i = 0; i < b.capacity(); i++) {
						            float a = b.get();
						            float r_data = r.hasRemaining() ? r.get() : 0;
						            a = (float)(a * 0.5 + r_data * 0.5);
						            b1.put(a);
						        }
						        b1.flip();

						        frame_l.samples[0] = b1;
							}
						
							captured_frame_left = converter_left.convert(frame_l);
							captured_frame_right = converter_right.convert(frame_r).clone();
							currentFID++;
							ProcessImage(captured_frame_left, captured_frame_right);
							fRecorder.record(frame_l);
						}
						else
							break;
					}
					
					// For example, 120 video frames out of 300 gives (120/300)·100 = 40.
					int  perc = (int)(((float)currentFID/nTotFr)*100.0f);
					publishProgress(perc);

				}
				
				try {				
		    		// The success message is queued only after stop() has finalised the file.
		    		Message msg = handler.obtainMessage();
	    			{
	    				// 7 is the code the handler checks before showing the saved-file toast.
	    				msg.what = 7;
	    				msg.obj = str;
	    				fRecorder.stop();
	    				handler.sendMessage(msg);    
	    			}
		    	}
		     	catch (Exception e) {
		     		e.printStackTrace();
		    	}
			}
			catch (FrameGrabber.Exception e) 
			{
				e.printStackTrace();
			} catch (FrameRecorder.Exception e) 
			{
				e.printStackTrace();
			} finally
			{
				// Released however the loop ends, also when a grab or record fails.
				try {
					fRecorder.release();
				} catch (FrameRecorder.Exception e) 
				{
					e.printStackTrace();
				}
			}
			
			return null;		
		}
					
		@Override
		protected void onPostExecute(String result) {
			// The dialog is dismissed only while it is still showing.
			if(mProgressDialog != null && mProgressDialog.isShowing())
				mProgressDialog.dismiss();
		}

		@Override
		protected void onPreExecute() {
			
			mProgressDialog = new ProgressDialog(MainActivity.this);
			mProgressDialog.setMessage("Creating video...");
			mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			// Not cancelable, so the user cannot dismiss the dialog while encoding runs. The
			// default maximum of 100 matches the percentage published by doInBackground.
			mProgressDialog.setCancelable(false);
			mProgressDialog.show(); 
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			// values[0] is the percentage published from the encoding loop.
			mProgressDialog.setProgress(values[0]);
		}
	}
}
