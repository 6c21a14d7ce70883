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
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_BLUR_BEHIND);
		setContentView(R.layout.toast_layout_landscape);
		
		// Yes deletes the two working clips in the package-named folder on external storage and
		// returns RESULT_OK, which makes MainActivity finish.
		ImageButton declineBtn = (ImageButton) findViewById(R.id.button_yes);
		declineBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                
            	// The folder name is the package name, matching FRAME_DUMP_FOLDER_PATH in
            	// MainActivity, so the same two files are removed that the grabbers read.
            	File folder = new File(Environment.getExternalStorageDirectory(), DoyouWantToExitActivity.this.getClass().getPackage().getName());
			    if (folder.exists()) {
				    File tempFG = new File(folder.getAbsolutePath(), "DramaVideo_1.mp4");
					tempFG.delete();
				    tempFG = new File(folder.getAbsolutePath(), "DramaVideo_2.mp4");
					tempFG.delete();
				}
                
            	Intent gobckIntent = new Intent();
				setResult(Activity.RESULT_OK, gobckIntent);
				finish();
            }
        });		
		
		ImageButton button = (ImageButton) findViewById(R.id.button_No);
		button.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
            	Intent gobckIntent = new Intent();
				setResult(Activity.RESULT_CANCELED, gobckIntent);
				finish();
            }
        });
		
		// Save returns result code 1, which MainActivity answers by opening the folder picker
		// instead of exiting.
		ImageButton buttonsave = (ImageButton) findViewById(R.id.button_save);
		buttonsave.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
            	Intent gobckIntent = new Intent();
				setResult(1, gobckIntent);
				finish();
            }
        });
	}
}
