/*
 * Downloads the speed-camera audio set for the device language while showing a modal dialog.
 * onCreate asks AudioHelper for the URLs, the target folder and the file names, and starts one
 * HttpDownloadFile per URL. It then schedules a timer task that closes the dialog once AudioHelper
 * reports that language installed. The accept button can close it early, and onDestroy stops the
 * timer so polling ends with the fragment.
 */
package com.bralelix.obd.dialogs;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.bralelix.obd.R;
import com.bralelix.obd.helpers.AudioHelper;
import com.bralelix.obd.requests.HttpDownloadFile;

import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public class DownloadSpeedCameraAudiosDialog extends DialogFragment {
	
	private View layout;
	
	private AudioHelper audio;
	private String language;
	private Timer timer;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setStyle(DialogFragment.STYLE_NO_TITLE, 0);
		// Kept in a field because the timer task checks installation for this same language on
		// every tick.
		language = Locale.getDefault().getLanguage();
		audio = new AudioHelper();
		List<String> urls = audio.getAudioFilesUrlsByLang(language);
		String outputPath = audio.getAudioFilesDefaultBasePahtByLang(language);
		List<String> targets = audio.getAudioFileNames();
		// Files pair with URLs by position, so the i-th name goes with the i-th URL; the name list
		// needs at least as many entries as the URL list.
		int i = 0;
		for(String url: urls){
			HttpDownloadFile downloader = new HttpDownloadFile();
			// Arguments are passed in the order URL, base output path, file name.
			downloader.execute(new String[]{url, outputPath, targets.get(i)});
			i++;
		}
		// Polls until every audio file is installed, then closes the dialog
		timer = new Timer();
		TimerTask downloadCompleterTimerTask = new TimerTask() {
			@Override
			public void run() {
				if(audio.isAudioInstalled(language)){
					timer.cancel();
					myDismiss();
				}
			}
		};
		// The first check runs after 500 ms, then every 100 ms until the timer is cancelled here or
		// when the dialog is destroyed.
		timer.schedule(downloadCompleterTimerTask, 500, 100);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater,ViewGroup container, Bundle savedInstanceState) {
		layout = inflater.inflate(R.layout.fragment_languaje_popup,
		                               (ViewGroup) getActivity().findViewById(R.id.ll_root_info_popup), false);
		getDialog().setCanceledOnTouchOutside(false);
		
		Button acceptButton = (Button) layout.findViewById(R.id.btn_popup_info_aceptar);
		acceptButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				myDismiss();
			}
		});
		
		return layout;
	}
	
	/**
	 * Checks that the dialog exists and is showing, so the timer task and the accept button can
	 * both call this without dismissing twice.
	 */
	public void myDismiss(){
		if(getDialog() != null && getDialog().isShowing()){
			getDialog().dismiss();
		}
	}

	@Override
	public void onDestroy() {
		timer.cancel();
		super.onDestroy();
	}

}
