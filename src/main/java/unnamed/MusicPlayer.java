/*
 * Holds the single MIDI background-music player. play tears down any current player, builds a new
 * one from a classpath resource, applies the stored loop count and volume, and then starts it.
 * stopMusic and every new play free the player through releasePlayer, while the volume field
 * carries over between tracks.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * 该类负责播放或停止MIDI背景音乐
 */
final class MusicPlayer {

    // 单例MusicPlayer
    private static final MusicPlayer instance = new MusicPlayer();

    private VolumeControl volumeControl;

    private Player player;

    private boolean disabled;

    private int loopCount = 1;
    
    private int volume = 50;

    public static MusicPlayer getInstance() {
        return instance;
    }

    /**
     * 禁用默认构造方法
     */
    private MusicPlayer() {}
    
    /**
     * 设置音量
     * 
     * @param volume 音量大小
     */
    public void setVolume(int volume) {
    	// Stored first, so the next play applies this level even when no player exists now.
    	this.volume = volume;
    	if (null != player) {
    		volumeControl = (VolumeControl) player
					.getControl("VolumeControl");
		}
		if (null != volumeControl) {
			volumeControl.setLevel(volume);
		} 		
    }
    
    /**
     * 播放音乐
     * @param bgUrl String 背景音乐url
     * @param loop int    循环次数
     */
    void play(String bgUrl, int loop) {
        if (disabled) {
            return;
        } 
        // The release happens before the null check, so play(null, n) also stops the current
        // music.
        releasePlayer();
        if (bgUrl == null) {
            return;
        }
        
        loopCount = loop; 
        InputStream is = null;
        try {
        	is = getClass().getResourceAsStream(bgUrl);
            player = Manager.createPlayer(is, "audio/midi");
            // Realize and prefetch come before getControl, because an MMAPI player exposes its
            // controls only once it has been realized.
            player.realize();
            player.prefetch();
            player.setLoopCount(loopCount);
            volumeControl = (VolumeControl) player
                            .getControl("VolumeControl");
            if (null != volumeControl) {
                volumeControl.setLevel(volume);
            }
            is.close();
            is = null;   
        } catch (IOException ex) {
            ex.printStackTrace();
        } catch (MediaException ex1) {
            ex1.printStackTrace();
        } finally {
            try {
                if (is != null) is.close();
            } catch (IOException ex3) {
            }
        }
        
        // Failures above are only printed; start is tried on whatever player was created, and a
        // failure to start is printed too.
        if ( player != null ) {
            try {
                player.start();
            } catch (MediaException ex2) {
                ex2.printStackTrace();
            }
        }
    }
    
    /**
     * 中止播放音乐
     */
    void stopMusic() {
        releasePlayer();
        loopCount = 1;
    }
    
    /**
     * 释放音乐资源
     */
    private void releasePlayer() {
        // Stop, deallocate and close run in that order, and the reference is cleared so the next
        // play builds a fresh player; a stop failure is printed and the release carries on.
        if (player != null) {
            try {
                player.stop();
            } catch (MediaException ex2) {
                ex2.printStackTrace();
            }
            player.deallocate();
            player.close();
            player= null;
        }        
    }
}
