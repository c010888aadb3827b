/*
 * Plays a pronunciation clip cut from a packed asset. playSound copies the asset's shared 36-byte
 * header and the clip found at an offset into a temporary .3gp file in the cache directory. It
 * then plays that file through SoundPool, or through MediaPlayer for the one manufacturer excluded
 * by useSoundPool. All state is static, so only one clip is handled at a time: currentSound lets
 * SoundPool replay without reloading, and tmpFile is replaced on each new clip. Read failures are
 * logged and shown as a toast.
 */
package app.dictionary;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.os.Build;
import android.util.Log;
import android.widget.Toast;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class SoundPlayer {

    private static final String TAG = "SoundPlayer";
    private static SoundPool soundPool;
    /**
     * Offset of the last requested clip; only the SoundPool path consults it.
     */
    private static int currentSound = -1;
    /**
     * Sample id from the last SoundPool load, -1 before any load.
     */
    private static int loadedSoundId = -1;
    /**
     * Decided once, when the class loads.
     */
    private static boolean useSoundPool = !Build.MANUFACTURER.equalsIgnoreCase("samsung");
    private static MediaPlayer mPlayer = null;
    private static File tmpFile = null;

    private static void playLoadedSound() {

        if (soundPool != null) {
            // Plays at full volume on both channels, priority 1, no loop, normal rate.
            soundPool.play(loadedSoundId, 1, 1, 1, 0, 1);
        }
    }

    @SuppressWarnings("deprecation")
    public static void playSound(Context context, int soundFileOffset) {

        byte[] soundBytes;
        int soundBytesSize;
        try {
            if (useSoundPool) {
                if (soundPool == null) {
                    // Created lazily on first use; API 21 and later use the builder with media and
                    // speech attributes, older versions the one-stream constructor.
                    soundPool = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                            ? new SoundPool.Builder()
                            .setAudioAttributes(
                                    new AudioAttributes.Builder()
                                            .setUsage(AudioAttributes.USAGE_MEDIA)
                                            .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                                            .build()
                            ).build()
                            : new SoundPool(1, AudioManager.STREAM_MUSIC, 0);
                    // Loading is asynchronous, so playback starts here once a load finishes, and
                    // the temp file is then deleted.
                    soundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {

                        @Override
                        public void onLoadComplete(SoundPool sp, int sampleId, int status) {

                            playLoadedSound();
                            tmpFile.delete();
                        }
                    });
                } else {
                    // Asking for the same offset again replays the loaded sample without reading
                    // the asset.
                    if (soundFileOffset == currentSound) {
                        playLoadedSound();
                        return;
                    }
                }
            } else {
                // Any previous player is stopped and released first, so at most one MediaPlayer
                // exists.
                if (mPlayer != null) {
                    if (mPlayer.isPlaying()) {
                        mPlayer.stop();
                    }
                    mPlayer.release();
                }
                mPlayer = new MediaPlayer();
                mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        // Releases the player and clears the reference, so the next call builds a
                        // fresh one.
                        Log.d(TAG, "In on Complete Listener.....");
                        mp.stop();
                        mp.release();
                        mPlayer = null;
                        if (tmpFile != null) {
                            tmpFile.delete();
                        }
                    }

                });
            }

            currentSound = soundFileOffset;
            // The asset holds a shared 36-byte header followed by clips; the clip at the
            // given offset starts with its little-endian 2-byte size.
            AssetFileDescriptor oAudio = context.getAssets().openFd("android.wwsnd");
            FileInputStream oFIS = oAudio.createInputStream();
            byte[] header = new byte[36];
            oFIS.read(header, 0, 36);
            // The skip counts from just past the header, so the offset is an absolute position in
            // the asset: offset 1000 means reading 36 bytes, then skipping 964.
            oFIS.skip(soundFileOffset - 36);
            byte[] headerSize = new byte[2];
            oFIS.read(headerSize, 0, 2);
            soundBytesSize = littleEndianToInt(headerSize);
            soundBytes = new byte[soundBytesSize + 36];
            System.arraycopy(header, 0, soundBytes, 0, 36);
            // The stored size includes the 36-byte header: a size of 5036 means 5000 data bytes
            // follow, and header plus data fill exactly soundBytesSize bytes.
            int size = soundBytesSize - 36;
            byte[] soundData = new byte[size];
            oFIS.read(soundData, 0, size);
            System.arraycopy(soundData, 0, soundBytes, 36, size);
            oFIS.close();
            File cacheDir = context.getCacheDir();
            // Any earlier temp file is removed before a new one is created.
            if (tmpFile != null) {
                try {
                    tmpFile.delete();
                } catch (Exception ex) {
                }
            }
            tmpFile = File.createTempFile("wordweb", ".3gp", cacheDir);
            try (FileOutputStream fos = new FileOutputStream(tmpFile)) {
                fos.write(soundBytes, 0, soundBytesSize);
            }
            if (useSoundPool) {
                // The previous sample is unloaded first (on the first call the id is -1), and load
                // returns the id that playLoadedSound uses.
                soundPool.unload(loadedSoundId);
                loadedSoundId = soundPool.load(tmpFile.getAbsolutePath(), 1);
            } else {
                // Here playback is synchronous: the descriptor is handed over, then prepare and
                // start run directly.
                FileInputStream inputStream = new FileInputStream(tmpFile);
                FileDescriptor ad = inputStream.getFD();
                mPlayer.setDataSource(ad);
                inputStream.close();
                mPlayer.prepare();
                mPlayer.start();
            }
        } catch (FileNotFoundException ex) {
            Toast.makeText(context, "Error in reading audio file." + ex, Toast.LENGTH_SHORT).show();
            Log.e(TAG, "Error in reading audio file." + ex);
        } catch (IOException | ArrayIndexOutOfBoundsException ex) {
            Log.e(TAG, "Error in reading audio file." + ex);
            Toast.makeText(context, "Error in reading audio file." + ex, Toast.LENGTH_SHORT).show();
        }

    }

    /**
     * Walks from the last byte to the first, so data[0] ends up least significant: {0x8C, 0x13}
     * gives 0x138C = 5004.
     */
    private static int littleEndianToInt(byte[] data) {

        int ret = 0;
        int offset = data.length - 1;

        for (int i = offset; i >= 0; --i) {

            ret = (ret << 8) | (data[i] & 0xFF);
        }
        return ret;
    }

}
