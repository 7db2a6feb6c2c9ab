/*
 * Plays one background track at a time through a single MediaPlayer and handles pause, resume,
 * stop and volume. PlayMp3Music first looks for the path with QQXLHDUtils.GetFileResource and
 * falls back to the APK assets. Any failure there releases the new player and clears the stored
 * path. The constructor puts the instance in a static field that the static IsMusicPlaying reads,
 * and m_mp3IsPaused lets ResumeMp3Music restart only a track that PauseMp3Music paused.
 */
package com.tencent.qqxl2;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;

import java.io.File;
import java.io.FileInputStream;

class MusicManager 
{
	public static MusicManager music_instance = null;
	public AudioManager m_audioManager = null;
	/**
	 * PlayMp3Music does nothing while this is true; CheckMusicPlaying is the only shown code that
	 * changes it.
	 */
	public boolean m_isMusicPlaying = false;
	
	private String m_lastMusicPlayed = null;
	private MediaPlayer m_CurrentMusic = null;
	private boolean m_mp3IsPaused = false;

    
	MusicManager()
	{
		music_instance = this;
	}
	
	
	private void CheckMusicPlaying()
	{
		if(m_audioManager == null)
			m_audioManager = (AudioManager) QQXLHD.activity_instance.getSystemService(Context.AUDIO_SERVICE);
	
		// isMusicActive reports whether any music is playing on the device, not only this player.
		m_isMusicPlaying = music_instance.m_audioManager.isMusicActive();
	}

	public void StopCurrentMusic()
	{
		if(m_CurrentMusic != null)
		{
			try { 
				if(m_CurrentMusic.isPlaying())
					m_CurrentMusic.stop();
				
		        // reset and release run whether or not the track was playing; if either throws,
		        // the field is still cleared so no stale player is kept.
		        m_CurrentMusic.reset();  
		        m_CurrentMusic.release();
		        m_CurrentMusic = null;
			} catch(Exception e) {
            	m_CurrentMusic = null;
        	}
		}
	}
	
	public void PlayMp3Music(String strPath, boolean loop)
	{
		if(IsMusicPlaying())
			return;
			
        // The previous player is released before a new one is made, so at most one MediaPlayer
        // exists at a time.
        StopCurrentMusic();
		File testFile = QQXLHDUtils.GetFileResource(strPath);
		
		//资源不在扩展目录，那么就去apk包里面找
		if(testFile == null)
		{
			// openFd works only for assets stored uncompressed in the APK; a compressed one throws
			// and ends in the catch.
			try (AssetFileDescriptor afd = QQXLHD.activity_instance.getAssets().openFd(strPath)) {
				m_CurrentMusic = new MediaPlayer();   
				m_CurrentMusic.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength()); 
				m_CurrentMusic.prepare();
				m_CurrentMusic.setLooping(loop); 
				m_CurrentMusic.start();
				m_lastMusicPlayed = strPath;
			} catch (Exception e) {  
				// On any failure the new player is released and both fields are cleared, so a
				// failed load leaves no player and no remembered path.
				if (m_CurrentMusic != null)
					m_CurrentMusic.release();
				m_CurrentMusic = null;
				m_lastMusicPlayed = null;
			}
		}
		else
		{
			try (FileInputStream fileis = new FileInputStream(testFile)) {
				m_CurrentMusic = new MediaPlayer();
				m_CurrentMusic.setDataSource(fileis.getFD());
				m_CurrentMusic.prepare();
				m_CurrentMusic.setLooping(loop); 
				m_CurrentMusic.start();
				m_lastMusicPlayed = strPath;
			} catch (Exception e) {  
				if (m_CurrentMusic != null)
					m_CurrentMusic.release();
				m_CurrentMusic = null;
				m_lastMusicPlayed = null;
			}
		}
	}

	public void ResumeMp3Music()
	{
		// Resuming needs both a player and an earlier pause; if start throws, the player is
		// dropped and the paused flag stays true.
		if(m_CurrentMusic != null && m_mp3IsPaused == true)
		{
			try {
				m_CurrentMusic.start();
				m_mp3IsPaused = false;
			} catch(Exception e) {
				m_CurrentMusic = null;
			}
		}
	}

	public void PauseMp3Music()
	{
		if(m_CurrentMusic != null)
		{
			try {
				m_CurrentMusic.pause();
			} catch (Exception e) {
				m_CurrentMusic = null;
			}
			
			// The flag is set even when pause threw and the player was dropped.
			m_mp3IsPaused = true;
		}
	}
	
	public static boolean IsMusicPlaying()
	{
		return music_instance.m_isMusicPlaying;		
	}
	
	public void SetVolume(float v)
	{
		float v1 = v;
		float v2 = v;

		// Clamps the same value for both channels to 0..1: -0.2 becomes 0, 1.5 becomes 1, and 0.4
		// stays 0.4. With no player the value is discarded, not stored.
		if(v < 0)
		{
			v1 = 0;
			v2 = 0;
		}
		else if(v > 1)
		{
			v1 = 1;
			v2 = 1;			
		}
		
		if(m_CurrentMusic != null)
			m_CurrentMusic.setVolume(v1, v2);
	}
}
