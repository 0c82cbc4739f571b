/*
 * Checks under Robolectric that setVolumeControl moves the music stream up one step for index 1
 * and down one step for index -1, leaves it unchanged for index 2, index 0 or a missing index, and
 * that example returns a fixed greeting.
 */
package com.dalvafen.volumecontrol;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;

import org.appcelerator.titanium.TiApplication;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;

@RunWith(RobolectricTestRunner.class)
public class VolumeControlModuleTest {
    @Test
    public void setVolumeControlStepsTheMusicVolumeUpOrDown() {
        TiApplication app = (TiApplication) RuntimeEnvironment.getApplication();
        // Creates and resumes an activity, so TiApplication's lifecycle callbacks record a current
        // activity before the module runs.
        Robolectric.buildActivity(Activity.class).setup();
        VolumeControlModule.onAppCreate(app);
        VolumeControlModule module = new VolumeControlModule();
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 7, 0);
        // Each pair is an index and the volume expected after it: 7 goes to 8, back to 7, then 6,
        // and 2 and 0 leave it at 6.
        int[][] steps = {{1, 8}, {-1, 7}, {-1, 6}, {2, 6}, {0, 6}};
        for (int[] step : steps) {
            HashMap<String, Object> args = new HashMap<>();
            args.put("index", step[0]);
            module.setVolumeControl(args);
            assertEquals(step[1], audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        }
        // With no "index" key at all, the volume stays at 6.
        module.setVolumeControl(new HashMap<>());
        assertEquals(6, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertEquals("hello world", module.example());
    }
}
