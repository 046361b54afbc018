/*
 * Lets the user browse the file system from /mnt and pick a .zip, whose path goes back to the
 * caller as result code 11 with a "path" extra. open_dir lists one folder, sorts it, stores it in
 * currentDir and currentFiles, and rebuilds the list adapter from that same array. The click
 * handler finds the file by the clicked row's position in currentFiles, so the rows and the array
 * must keep the same order. A directory opens, a .zip finishes the activity, and any other file
 * shows a tip.
 */
package com.telnevio.updater;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class FileExplorerActivity extends Activity {
	final String TAG = "FileExplorerActivity";
	TextView tvpath;
	ListView files;
	File currentDir;
	File[] currentFiles;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.fileexplorer);
		tvpath=(TextView)findViewById(R.id.tvpath);
		files=(ListView)findViewById(R.id.files);
		files.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The position indexes currentFiles directly, which works because open_dir builds
				// the adapter rows from this same sorted array.
				File f=currentFiles[position];
				if(f.isDirectory()) open_dir(f);
				else if(f.getName().endsWith(".zip"))
				{
					// SystemUpdateActivity reads resultCode 11 with the "path" extra.
					Log.i(TAG, "choose file "+f.getPath());
					Intent intent=new Intent();
					intent.putExtra("path", f.getPath());
					setResult(11, intent);
					finish();
				}
				else Toast.makeText(FileExplorerActivity.this, getString(R.string.tip_find_zip), Toast.LENGTH_SHORT).show();
			}
		});
		findViewById(R.id.btnParent).setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				// At the file system root getParentFile returns null, so the button then does
				// nothing.
				File parent=currentDir.getParentFile();
				if(parent!=null) open_dir(parent);
			}
		});
		// /mnt holds the mounts that get_local_update_file scans.
		open_dir(new File("/mnt"));
	}

	void open_dir(File dir)
	{
		File[] list=dir.listFiles();
		// listFiles returns null when the folder can't be read or isn't a directory; an empty
		// array keeps the sort, the click lookup and the empty-folder tip working.
		if(list==null) list=new File[0];
		// File sorts by pathname, so the entries of one folder come in name order.
		Arrays.sort(list);
		currentDir=dir;
		currentFiles=list;
		tvpath.setText(dir.getPath());
		if(list.length==0) Toast.makeText(this, getString(R.string.tip_no_file), Toast.LENGTH_SHORT).show();

		// The date shows minute precision in the device's default time zone.
		SimpleDateFormat format=new SimpleDateFormat("yyyy-MM-dd HH:mm");
		List<HashMap<String, Object>> items=new ArrayList<HashMap<String, Object>>();
		for(File f : list)
		{
			HashMap<String, Object> item=new HashMap<String, Object>();
			item.put("icon", f.isDirectory() ? R.drawable.folder : R.drawable.file);
			item.put("file_name", f.getName());
			item.put("file_modify", format.format(new Date(f.lastModified())));
			items.add(item);
		}
		// The from and to arrays pair by index: the "icon" value goes to R.id.icon, "file_name" to
		// R.id.file_name and "file_modify" to R.id.file_modify.
		files.setAdapter(new SimpleAdapter(this, items, R.layout.list_item,
				new String[]{"icon", "file_name", "file_modify"},
				new int[]{R.id.icon, R.id.file_name, R.id.file_modify}));
	}
}
