/*
 * Loads fourteen numbered voice clips into a single-stream SoundPool and plays them by number at a
 * shared volume. SoundPool loads asynchronously, so a play call made right after construction can
 * be silent until its clip has loaded.
 */
package util;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.SoundPool;

/**
 * Plays the numbered prompt clips res/raw/voice_1 .. voice_14 at the set volume.
 */
public class VoicePrompter {

    private static final int CLIP_COUNT = 14;

    private final SoundPool soundPool;
    /**
     * Indexed by clip number 1..14; slot 0 stays unused so that clip n maps to soundIds[n].
     */
    private final int[] soundIds = new int[CLIP_COUNT + 1];
    private float volume = 1.0f;
    private int streamId;

    public VoicePrompter(Context context) {
        // With only one stream, starting a clip cuts off the one already playing.
        soundPool = new SoundPool.Builder()
                .setMaxStreams(1)
                .setAudioAttributes(new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_ASSISTANCE_SONIFICATION)
                        .build())
                .build();
        for (int clip = 1; clip <= CLIP_COUNT; clip++) {
            soundIds[clip] = soundPool.load(context, ResourceUtils.getResId(context, "raw", "voice_" + clip), 1);
        }
    }

    /**
     * Applies to later play calls only, not to a clip that is already playing.
     */
    public void setVolume(float volume) {
        this.volume = volume;
    }

    public void play(int clip) {
        // Clip numbers outside 1..14 are ignored.
        if (clip >= 1 && clip <= CLIP_COUNT) {
            // Remembers the stream so stop can end it; SoundPool.play returns 0 on failure, which
            // stop treats as nothing playing.
            streamId = soundPool.play(soundIds[clip], volume, volume, 1, 0, 1.0f);
        }
    }

    public void stop() {
        if (streamId != 0) {
            soundPool.stop(streamId);
            streamId = 0;
        }
    }
}
