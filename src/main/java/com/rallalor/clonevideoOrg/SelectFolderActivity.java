/*
 * Lets the user browse folders under external storage and return one folder plus a file name to
 * the activity that started it. The list view and showFolder share the folders list and the
 * current field: each tap on an entry calls showFolder, which repoints current, refills the list
 * and tells the adapter to redraw. OK reads current at the moment of the click, so the folder
 * returned is the one on screen, not necessarily the last one tapped.
 */
package com.rallalor.clonevideoOrg;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

public class SelectFolderActivity extends Activity{
	
	/**
	 * Both fields start at the same external storage folder; root stays fixed and marks the top
	 * the user may reach, while current moves with every showFolder call.
	 */
	File root = Environment.getExternalStorageDirectory(), current = root;
	
	/**
	 * The adapter wraps this very list, so showFolder edits it in place rather than replacing it.
	 */
	ArrayList<String> folders = new ArrayList<String>();
	
	ArrayAdapter<String> adapter;
	
	TextView pathView;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.select_folder);
		
		pathView = findViewById(R.id.folder_path);
		final EditText nameEdit = findViewById(R.id.file_name);
		
		// The first entry, "..", goes one folder up; it is left out at the storage root.
		ListView list = findViewById(R.id.folder_list);
		// The adapter must exist before the first showFolder call below, since showFolder calls
		// notifyDataSetChanged on it.
		adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, folders);
		list.setAdapter(adapter);
		list.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            	String name = folders.get(position);
            	// The parent is only offered when current is not root, so tapping ".." never
            	// climbs above root.
            	showFolder("..".equals(name) ? current.getParentFile() : new File(current, name));
            }
        });
		showFolder(root);
		
		// OK hands MainActivity the folder shown, the typed name and the format the save writes.
		Button buttonOk = findViewById(R.id.folder_ok);
		buttonOk.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
            	// Trimming rejects a name made only of spaces: "  " becomes "" and only the toast
            	// is shown, with no result set.
            	String name = nameEdit.getText().toString().trim();
            	if (name.length() == 0) {
            		Toast.makeText(SelectFolderActivity.this, "Enter a file name", Toast.LENGTH_SHORT).show();
            		return;
            	}
            	Intent resultIntent = new Intent();
            	resultIntent.putExtra("FolderPath", current.getAbsolutePath());
            	resultIntent.putExtra("FileName", name);
            	resultIntent.putExtra("Format", "mp4");
				setResult(Activity.RESULT_OK, resultIntent);
				finish();
            }
        });
		
		Button buttonCancel = findViewById(R.id.folder_cancel);
		buttonCancel.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
				// Cancel sets no result intent, so only the code tells the caller that nothing was
				// picked.
				setResult(Activity.RESULT_CANCELED);
				finish();
            }
        });
	}
	
	/**
	 * Redraws the picker for one folder, which becomes the folder OK will return.
	 */
	void showFolder(File folder) {
		current = folder;
		pathView.setText(folder.getAbsolutePath());
		folders.clear();
		// File.equals compares paths, so only a path equal to root hides "..".
		if (!folder.equals(root))
			folders.add("..");
		// listFiles gives null for a folder it cannot read, leaving just ".." in the list instead
		// of failing.
		File[] files = folder.listFiles();
		if (files != null) {
			// Files sort by pathname, and since all of them share one parent the folders come out
			// in name order.
			Arrays.sort(files);
			for (File f : files)
				if (f.isDirectory())
					folders.add(f.getName());
		}
		adapter.notifyDataSetChanged();
	}
}
