/*
 * Shows a title-less exit prompt over a blurred background and reports the tapped button back to
 * the caller as a result code. Yes deletes the two source clips from the app's clips folder and
 * returns RESULT_OK, No returns RESULT_CANCELED, and Save returns RESULT_FIRST_USER. Each button
 * sets its result before finish(), so the caller's onActivityResult receives the code for the
 * button that was tapped.
 */
package com.rallalor.clonevideoOrg;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;

import java.io.File;

public class DoyouWantToExitActivity extends Activity{
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// requestWindowFeature has to run before setContentView, because the platform rejects
		// window features requested after the content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_BLUR_BEHIND);
		setContentView(R.layout.toast_layout_landscape);
		
		ImageButton buttonYes = findViewById(R.id.button_yes);
		buttonYes.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                
            	// The folder name is the package name, matching CLIPS_FOLDER_PATH in
            	// MainActivity, so the same two files are removed that the grabbers read.
            	File folder = new File(Environment.getExternalStorageDirectory(), DoyouWantToExitActivity.this.getClass().getPackage().getName());
			    if (folder.exists()) {
				    File clip = new File(folder.getAbsolutePath(), "DramaVideo_1.mp4");
					// delete() reports failure through its return value, which is ignored here, so
					// an absent clip does not stop the exit.
					clip.delete();
				    clip = new File(folder.getAbsolutePath(), "DramaVideo_2.mp4");
					clip.delete();
				}
                
            	Intent resultIntent = new Intent();
				setResult(Activity.RESULT_OK, resultIntent);
				finish();
            }
        });		
		
		ImageButton buttonNo = findViewById(R.id.button_No);
		buttonNo.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
            	Intent resultIntent = new Intent();
				setResult(Activity.RESULT_CANCELED, resultIntent);
				finish();
            }
        });
		
		// Save returns RESULT_FIRST_USER, which MainActivity answers by opening the folder picker
		// instead of exiting.
		ImageButton buttonsave = findViewById(R.id.button_save);
		buttonsave.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
            	Intent resultIntent = new Intent();
				setResult(Activity.RESULT_FIRST_USER, resultIntent);
				finish();
            }
        });
	}
}
