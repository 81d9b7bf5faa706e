/*
 * An activity that lets the user choose a folder and a file name and hands both back to the caller
 * as the "folder" and "file" extras. The current folder lives in `currentDir`, and its listing
 * lives in `adapter`; `pathText` shows that folder and is what gets returned. Every navigation
 * path goes through `listEntries`, which applies the optional MIMETYPE filter: list taps, step
 * back, the DCIM and Pictures shortcuts, and the first listing from the saved folder. Confirming
 * the choice stores the shortcut choice and the folder in default shared preferences, and
 * `onCreate` reads them back the next time.
 */
package com.sylelor.sketchbox.sketch;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import app.brush.BrushUtils;
import file.FileEntry;
import file.FileListAdapter;

import java.io.File;
import java.util.ArrayList;

public class FileBrowser extends Activity {
	private ListView fileList;
	private File currentDir;
	private FileListAdapter adapter;
	private TextView pathText;
	private EditText fileNameInput;
	private ImageView previewImage;
	private ImageButton stepBackButton;
	private ImageButton forwardButton;
	private ImageButton browseButton;
	private FrameLayout filesLayout;
	private ImageButton saveToPicturesButton;
	private ImageButton saveToCamButton;
	private String saveType;
    private String folderName; 
 	private File dcimDir;
	private File picturesDir;
	private boolean isDialogMode =  false;

    /**
     * Folders are always listed with the folder icon, while files are listed only when no filter
     * is given or their extension maps to exactly `mimeType`. Entries keep the order `listFiles`
     * gives. If the folder cannot be listed, `listFiles` returns null and the result is an empty
     * list.
     */
    private ArrayList listEntries(File file, final String mimeType) {
    	ArrayList listEntry = new ArrayList<FileEntry>();
        File[] files = file.listFiles();
        if (files != null) {
        for (File f : files) {
        	if (f.isDirectory()) {
            	listEntry.add(new FileEntry(f.getName(),R.drawable.ic_action_file_folder));        	}
        	else {
        		if (mimeType!=null) {
		        	if (mimeType.equals(getMimeType(f.getAbsolutePath()))) {
		            	listEntry.add(new FileEntry(f.getName(),R.drawable.ic_action_image_crop_portrait));
		        	}        			
        		} else {
	            	listEntry.add(new FileEntry(f.getName(),R.drawable.ic_action_image_crop_portrait));
        		}
        	}
        }
        }
    	return listEntry;    	
    }
	
	/**
	 * Forwards to `returnSelection`, which closes the screen only when a file name has been
	 * entered.
	 */
	private void onForwardClick(View v) {
		returnSelection();
	}
	
	/**
	 * Marks `v` as the chosen save shortcut and un-marks the other one. Padding is set again after
	 * the backgrounds change, since a new background can bring its own padding. `saveType` holds
	 * the full resource name of the button, which `onCreate` turns back into a view id with
	 * `getIdentifier`.
	 */
	private void onSaveTargetSelected(View v) {
		saveToPicturesButton.setBackgroundResource(R.drawable.button_enabled);		
		saveToCamButton.setBackgroundResource(R.drawable.button_enabled);		
    	saveToPicturesButton.setPadding(
    		(int)getResources().getDimension(R.dimen.icon_padding),
			(int)getResources().getDimension(R.dimen.icon_padding),
			(int)getResources().getDimension(R.dimen.icon_padding),
			(int)getResources().getDimension(R.dimen.icon_padding));
    	saveToCamButton.setPadding(
    		(int)getResources().getDimension(R.dimen.icon_padding),
			(int)getResources().getDimension(R.dimen.icon_padding),
			(int)getResources().getDimension(R.dimen.icon_padding),
			(int)getResources().getDimension(R.dimen.icon_padding));
		v.setBackgroundResource(R.drawable.button_enabled_pressed);		
		saveType = getResources().getResourceName(v.getId());		
	}

	/**
	 * Flips `isDialogMode`: entering it hides the file list and the step-back button, and leaving
	 * it shows them again.
	 */
	private void toggleTheme() {
		if (isDialogMode ) {
    		setTheme(R.style.FileBrowser);
    		filesLayout.setVisibility(View.VISIBLE);
    		stepBackButton.setVisibility(View.VISIBLE);
    		filesLayout.setVisibility(View.VISIBLE);
			isDialogMode = !isDialogMode;
		} else {
	    	setTheme(R.style.FileBrowserDialog);
	    	filesLayout.setVisibility(View.GONE);
	    	stepBackButton.setVisibility(View.GONE);
	    	filesLayout.setVisibility(View.GONE);
			isDialogMode = !isDialogMode;
	    }		
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Cancelled is the result unless `returnSelection` replaces it, so backing out returns no
		// folder or file.
		setResult(RESULT_CANCELED);
	    setTheme(R.style.FileBrowser);
		setContentView(R.layout.file_browser);

		
		Intent intent = this.getIntent();
		// A null MIMETYPE extra means no filter, so every file is listed.
		final String mimeType = intent.getStringExtra("MIMETYPE");
		String specTitle = intent.getStringExtra("EXTRA_TITLE");
		
		filesLayout = (FrameLayout)findViewById(R.id.fl_files);
		stepBackButton = (ImageButton)findViewById(R.id.ib_step_back);
		previewImage = (ImageView)findViewById(R.id.iv_preview);
		browseButton = (ImageButton)findViewById(R.id.ib_browse);
		browseButton.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				toggleTheme();
			}
		});
		pathText = (TextView)findViewById(R.id.et_path);
		fileNameInput = (EditText)findViewById(R.id.et_file_name_browser);
		previewImage.setImageBitmap(BitmapFactory.decodeResource(getResources(),R.drawable.nothingtopreview));
		previewImage.invalidate();
		// The title extra only prefills the name; a non-empty `main.currentFileName` below takes
		// its place.
		if (specTitle!=null) {
   			fileNameInput.setText(specTitle);				
		} else {
			fileNameInput.setText("");
		}
    	saveToPicturesButton = (ImageButton)findViewById(R.id.ib_savetopic);
    	saveToCamButton = (ImageButton)findViewById(R.id.ib_savetocam);

		fileList = (ListView)findViewById(R.id.lv_files);
        TextView emptyView = new TextView(this);
        emptyView.setText(getResources().getString(R.string.empty));
        emptyView.setTextSize(30);
        fileList.setEmptyView(emptyView);
	    SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
		// `save_type` is empty when no shortcut was chosen at the last confirmation, and
		// `folder_name` falls back to the public DCIM folder.
		saveType = sharedPref.getString("save_type","");
        folderName = sharedPref.getString("folder_name", Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).toString());
		pathText.setText(folderName);
		// Highlights the shortcut button saved by the last confirmation, using the resource name
		// stored by `onSaveTargetSelected`.
		if (!saveType.isEmpty()) {
			int id = getResources().getIdentifier(saveType, "id", this.getPackageName());
			findViewById(id).setBackgroundResource(R.drawable.button_enabled_pressed);
		}
		if (main.currentFileName != null &&  !main.currentFileName.isEmpty()) {
			fileNameInput.setText(main.currentFileName);
		}

        dcimDir = new File( Environment.getExternalStoragePublicDirectory( Environment.DIRECTORY_DCIM ) .toString() );
		// The DCIM shortcut lists the public DCIM folder, makes it current, and clears the preview
		// and the name, because the old selection belonged to another folder.
		saveToCamButton.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				onSaveTargetSelected(v);
				pathText.setText(dcimDir.getAbsolutePath());
				File f = dcimDir;
						if (f.exists() && f.isDirectory()) {
							ArrayList listEntry = listEntries(f, mimeType);
							if (listEntry != null) {
								adapter = new FileListAdapter(
										FileBrowser.this,
										listEntry);
								fileList.setAdapter(adapter);
								pathText.setText(f
										.getAbsolutePath());
								currentDir = f;
							}
						} 
				// Runs even when DCIM does not exist; in that case the path text shows DCIM while
				// `currentDir` keeps the previous folder.
				previewImage.setImageBitmap(BitmapFactory.decodeResource(getResources(),R.drawable.nothingtopreview));
				previewImage.invalidate();
				fileNameInput.setText("");
			}
		});

        picturesDir = new File( Environment.getExternalStoragePublicDirectory( Environment.DIRECTORY_PICTURES ) .toString() );
		// Same steps as the DCIM shortcut, aimed at the public Pictures folder.
		saveToPicturesButton.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				onSaveTargetSelected(v);
				pathText.setText(picturesDir.getAbsolutePath());
				File f = picturesDir;
						if (f.exists() && f.isDirectory()) {
							ArrayList listEntry = listEntries(f, mimeType);
							if (listEntry != null) {
								adapter = new FileListAdapter(
										FileBrowser.this,
										listEntry);
								fileList.setAdapter(adapter);
								pathText.setText(f
										.getAbsolutePath());
								currentDir = f;
							}
						} 
				previewImage.setImageBitmap(BitmapFactory.decodeResource(getResources(),R.drawable.nothingtopreview));
				previewImage.invalidate();
				fileNameInput.setText("");
				}
		});

	    // Initial listing comes from the last saved folder. If that path is no longer a directory,
	    // only a toast is shown; it is still the current folder, so step back leads out of it.
	    File f = new File(folderName);
		if (f.exists() && f.isDirectory()) {
			ArrayList listEntry = listEntries(f, mimeType);
			if (listEntry != null) {
				adapter = new FileListAdapter(
						FileBrowser.this,
						listEntry);
				fileList.setAdapter(adapter);
				pathText.setText(f
						.getAbsolutePath());
				currentDir = f;
			}
		} else {
			currentDir = f;
			Toast.makeText(
					FileBrowser.this,
					"Cannot resolve directory name...",
					Toast.LENGTH_SHORT).show();
	
		}
		
		// A tap rebuilds the path from `currentDir` and the tapped entry's name, looked up by
		// position in the adapter's own list, so the adapter and the list view must stay in step.
		fileList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				File f = new File(currentDir.getAbsolutePath()
						.toString()
						+ File.separator
						+ ((FileEntry) adapter.entries.get(position))
								.getName());
				// Entering a folder drops the shortcut choice, since the folder is no longer one
				// of the two shortcut folders.
				if (f.exists() && f.isDirectory()) {
					ArrayList listEntry = listEntries(f, mimeType);

					adapter = new FileListAdapter(
							FileBrowser.this,
							listEntry);
					fileList.setAdapter(adapter);
					pathText.setText(f.getPath());
					currentDir = f;
					saveType="";
			    	saveToPicturesButton.setBackgroundResource(R.drawable.button_enabled);		
			    	saveToCamButton.setBackgroundResource(R.drawable.button_enabled);		
					previewImage.setImageBitmap(BitmapFactory.decodeResource(getResources(),R.drawable.nothingtopreview));
					previewImage.invalidate();
					fileNameInput.setText("");
				} else if (f.exists() && !f.isDirectory()) {
					fileNameInput.setText(f.getName());
	                BitmapFactory.Options boundsOptions = new BitmapFactory.Options();
	                // Bounds-only decoding reads the image size without loading pixels; a width or
	                // height of -1 means the file could not be read as an image.
	                boundsOptions.inJustDecodeBounds = true;
	                BitmapFactory.decodeFile(f.getAbsolutePath(),boundsOptions);
	                if (boundsOptions.outWidth == -1 || boundsOptions.outHeight == -1) {
	    	            previewImage.setImageBitmap(BitmapFactory.decodeResource(getResources(),R.drawable.nothingtopreview));
	        			previewImage.invalidate();
	        			String fileMime = getMimeType(f.getAbsolutePath());
	        			// keep the name only for files of the requested type
	        			if (fileMime == null || !fileMime.equals(mimeType)) {
		        			fileNameInput.setText("");	        				
	        			}
	                } else {
							// Decoded downsampled to the preview's current size.
							previewImage.setImageBitmap(BrushUtils.decodeSampledFile(FileBrowser.this, f.getAbsolutePath(), previewImage.getWidth(), previewImage.getHeight()));
							previewImage.invalidate();
	                }
				}
			}

		});
		
		stepBackButton.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				// At the file-system root `getParentFile` returns null, and the tap then does
				// nothing.
				File f = currentDir.getParentFile();
				if (f != null && f.exists() && f.isDirectory()) {
					ArrayList listEntry = listEntries(f, mimeType);

					adapter = new FileListAdapter(
							FileBrowser.this,
							listEntry);
					fileList.setAdapter(adapter);
					pathText.setText(f
							.getAbsolutePath());
					currentDir = f;
					saveType="";
			    	saveToPicturesButton.setBackgroundResource(R.drawable.button_enabled);		
			    	saveToCamButton.setBackgroundResource(R.drawable.button_enabled);		
				}
			}
		});
				
        this.forwardButton = (ImageButton) findViewById(R.id.ib_forward);
        // The forward button confirms the selection.
        this.forwardButton.setOnClickListener(view -> this.onForwardClick(view));
		
		
	}
   
    /**
     * Looks up the type by the text after the last dot, lowercased. For example, "/x/a.PNG" gives
     * "png", which maps to "image/png". With no dot, or only a leading one, the extension is empty
     * and the lookup finds no type.
     */
    public String getMimeType(String url) {
        String type = null;
        String extension = "";
        int i = url.lastIndexOf('.');
        if (i > 0) {
            extension = url.substring(i+1);
        }
        MimeTypeMap mime = MimeTypeMap.getSingleton();
        type = mime.getMimeTypeFromExtension(extension.toLowerCase());
        return type;
    }	
	
	/**
	 * Returns whatever the path text shows, not `currentDir` itself; an empty name only raises a
	 * toast and keeps the screen open.
	 */
	public void returnSelection() {
		String path = pathText.getText().toString();
		String name = fileNameInput.getText().toString();
		if (name.isEmpty()) {
            Toast.makeText(FileBrowser.this, getResources().getString(R.string.mention_file_name), Toast.LENGTH_SHORT).show();			
		} else {
			//save type passed to caller persistent
			SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
			// Both values are read back by `onCreate` to restore the shortcut highlight and the
			// starting folder next time.
			sharedPref.edit().putString("save_type", saveType).apply();
			sharedPref.edit().putString("folder_name", pathText.getText().toString()).apply();

			Intent intent = new Intent();
			intent.putExtra("folder", path);
			intent.putExtra("file", name);
			setResult(RESULT_OK, intent);
			finish();
		}
	}
}
