/*
 * Lists the log files in the app's external files folder, newest name first, and lets the user
 * send one as a zipped attachment. createList fills listFiles and listNamesToShow in the same
 * order, so a tapped row position picks the matching file. Files ending in .vip or .zip are
 * deleted from disk and left out.
 */
package com.bralelix.obd.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.ActionBarActivity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.bralelix.obd.R;
import com.bralelix.obd.adapters.ListLogsAdapter;
import com.bralelix.obd.files.ZipManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;

public class ListLogsActivity extends ActionBarActivity{
	
	private ArrayList<String> listNamesToShow;
	private ArrayList<File> listFiles;
	private ListLogsAdapter adapter;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_list_logs);
		createList();
	}
	
	private void createList(){
		File root = Environment.getExternalStorageDirectory();
		// If this folder is missing or unreadable, listFiles returns null and the list is shown
		// empty.
		File logDir = new File(root.getPath() +"/Android/data/com.bralelix.obd/files/");
		File[] files = logDir.listFiles();
		listFiles = new ArrayList<File> ();
		listNamesToShow=new ArrayList<String>();
		// Sorting runs before the null check; getOrdenedList returns a null array unchanged.
		files = getOrdenedList(files);
		if (files != null) {
			for(File f: files){
				if(!removeVip(f)){
					listFiles.add(f);
					// Names must hold "obdlog_" then eight date digits; for example
					// obdlog_20140315.txt gives "20140315", so year 2014, month 03, day 15, shown
					// as 15/03/2014.
					String[] sp = f.getName().split("obdlog_");
					sp = sp[1].split(".txt");
					String year = sp[0];
					year= year.substring(0, 4);
					String month = sp[0].substring(4, 6);
					String day = sp[0].substring(6, 8);
					listNamesToShow.add("Log " + getString(R.string.from) + " " + day + "/" + month + "/" +year);
				}
			}
		}
		adapter = new ListLogsAdapter(this, listNamesToShow);
		ListView lv = (ListView) findViewById(R.id.listlog_lv);
		lv.setAdapter(adapter);
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
	                      
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("*/*");
				intent.putExtra(Intent.EXTRA_EMAIL, new String[] {"support@company.example"});
				intent.putExtra(Intent.EXTRA_SUBJECT, "Internal File Drive PRO OBD " + 
						listFiles.get(position).getName());
				intent.putExtra(Intent.EXTRA_TEXT, "Fichero de tracking del serivicio " + 
						listFiles.get(position).getName());
				File f = listFiles.get(position);
				String[] arrayFile = {f.getAbsolutePath()};
				// The zip name is the text before the first dot, so obdlog_20140315.txt becomes
				// obdlog_20140315.zip.
				String[] filenameArray= f.getName().split("\\.");
				String zipFileName=filenameArray[0] + ".zip";
				Uri uri = Uri.fromFile(ZipManager.zip(arrayFile, zipFileName));
				intent.putExtra(Intent.EXTRA_STREAM, uri);
				startActivity(Intent.createChooser(intent, getString(R.string.sending_email)));
			}
		});
	}
	/**
	 * Deletes the file and returns true when the part after its last dot is vip or zip; names with
	 * no dot are kept.
	 */
	private boolean removeVip(File f) {
		String[] filenameArray= f.getName().split("\\.");
		if(filenameArray.length>1){
			String extension=filenameArray[filenameArray.length - 1];
			if(extension.equals("vip") || extension.equals("zip")){
				f.delete();
				return true;
			}
		}
		return false;
	}
	
	private File[] getOrdenedList(File[] files){
		// Names are compared in reverse order, so with date-stamped names the latest log comes
		// first; arrays with zero or one entry are left as they are.
		if(files != null && files.length>1){
			Arrays.sort(files, new Comparator<File>() {      
				@Override
				public int compare(File lhs, File rhs) {
					return rhs.getName().compareTo(lhs.getName());
				}

			});
		}
		return files;
	}
	/**
	 * Modifica el boton menu para que no se active
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_MENU) {
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}
