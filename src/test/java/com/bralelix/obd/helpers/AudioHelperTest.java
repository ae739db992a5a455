/*
 * Checks how AudioHelper decides that a language's voice files are installed. Spanish ships with
 * the app and needs no download. English needs every one of its 60 named files present in its
 * folder under the final name. The test creates empty files, keeps the last one under a .tmp
 * suffix, and shows the language counts as installed only after the rename.
 */
package com.bralelix.obd.helpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.bralelix.obd.ObdTestRunner;

import java.io.File;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(ObdTestRunner.class)
public class AudioHelperTest {

    @Test
    public void downloadedLanguageIsInstalledOnlyWhenEveryFileHasArrived() throws Exception {
        AudioHelper audio = new AudioHelper();
        // Spanish is the voice of res/raw: nothing to download
        assertTrue(audio.isAudioInstalled("es"));
        assertFalse(audio.isDownloadableAudioByLang("es"));

        assertTrue(audio.isSupportedLang("en") && audio.isDownloadableAudioByLang("en"));
        assertFalse(audio.isAudioInstalled("en"));
        audio.createFoldersStructure("en");
        File dir = new File(audio.getAudioFilesDefaultBasePahtByLang("en"));
        List<String> names = audio.getAudioFileNames();
        List<String> urls = audio.getAudioFilesUrlsByLang("en");
        assertEquals(60, names.size());
        assertTrue(names.contains("fix_radar_100.mp3") && names.contains("tunnel_radar_1000.mp3"));
        for (int i = 0; i < names.size(); i++) {
            // URLs line up with the names by index: each is the language's radar_audios path
            // followed by the file name.
            assertEquals("https://service.example/api/radar_audios/en/" + names.get(i), urls.get(i));
            // the last file is still being written under its temporary name
            String name = i < names.size() - 1 ? names.get(i) : names.get(i) + ".tmp";
            // Empty files are enough here, and createNewFile returning true also proves no file
            // existed before.
            assertTrue(new File(dir, name).createNewFile());
        }
        assertFalse(audio.isAudioInstalled("en"));
        String last = names.get(names.size() - 1);
        assertTrue(new File(dir, last + ".tmp").renameTo(new File(dir, last)));
        assertTrue(audio.isAudioInstalled("en"));
    }
}
