/*
 * Answers which voice languages exist, whether a language's sounds are on the device, and where to
 * fetch and store them. Everything is driven by getAudioFileNames, which yields 60 names: six
 * types times ten distances. The URL list and the install check both walk that same list, so the
 * download and the check always agree on the set and its order.
 */
package com.bralelix.obd.helpers;

import android.os.Environment;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Speed-camera voice files by language. The app's own res/raw sounds speak Spanish; for the other
 * supported languages the same sounds are downloaded from the backend as "<raw name>.mp3" into a
 * folder per language, where Radar looks them up.
 */
public class AudioHelper {

	/** The language of the sounds in res/raw. */
	private static final String BUNDLED_LANG = "es";
	/**
	 * contains is case-sensitive, so "EN" is unsupported, and null also gives false.
	 */
	private static final List<String> SUPPORTED_LANGS = Arrays.asList(BUNDLED_LANG, "en", "fr", "de", "it", "pt");
	private static final String[] RADAR_TYPES = {"fix", "al", "bp", "cam", "sem", "tunnel"};
	private static final String AUDIO_URL = "https://service.example/api/radar_audios/";

	public boolean isSupportedLang(String lang) {
		return SUPPORTED_LANGS.contains(lang);
	}

	/**
	 * Whether the language's voice comes from a download rather than from res/raw.
	 */
	public boolean isDownloadableAudioByLang(String lang) {
		return isSupportedLang(lang) && !BUNDLED_LANG.equals(lang);
	}

	/**
	 * True for the bundled language, and for a downloadable one once every file is in its folder
	 * (a file still downloading has a ".tmp" name).
	 */
	public boolean isAudioInstalled(String lang) {
		if (BUNDLED_LANG.equals(lang)) {
			return true;
		}
		// Covers null and unlisted languages, which have no folder to check.
		if (!isDownloadableAudioByLang(lang)) {
			return false;
		}
		String dir = getAudioFilesDefaultBasePahtByLang(lang);
		for (String name : getAudioFileNames()) {
			// isFile is false for a missing file or a folder, so one absent name out of 60 is
			// enough to report not installed.
			if (!new File(dir, name).isFile()) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Outside the log folder, which ListLogsActivity expects to hold only log files.
	 */
	public String getAudioFilesDefaultBasePahtByLang(String lang) {
		// The language code is used as the folder name exactly as given.
		return Environment.getExternalStorageDirectory().getPath() + "/Android/data/com.bralelix.obd/audios/" + lang;
	}

	public void createFoldersStructure(String lang) {
		// Creates any missing parent folders; an existing folder is left as it is.
		new File(getAudioFilesDefaultBasePahtByLang(lang)).mkdirs();
	}

	/**
	 * In the order of getAudioFileNames().
	 */
	public List<String> getAudioFilesUrlsByLang(String lang) {
		List<String> urls = new ArrayList<String>();
		for (String name : getAudioFileNames()) {
			// For "en" the first entry is AUDIO_URL followed by "en/fix_radar_100.mp3"; the index
			// matches the file name at the same position.
			urls.add(AUDIO_URL + lang + "/" + name);
		}
		return urls;
	}

	/**
	 * The res/raw radar sound names plus ".mp3": fix_radar_100.mp3 ... tunnel_radar_1000.mp3.
	 */
	public List<String> getAudioFileNames() {
		List<String> names = new ArrayList<String>();
		for (String type : RADAR_TYPES) {
			// Ten distances per type, 100 up to 1000 in steps of 100; all of one type come before
			// the next type.
			for (int distance = 100; distance <= 1000; distance += 100) {
				names.add(type + "_radar_" + distance + ".mp3");
			}
		}
		return names;
	}
}
