/*
 * Process-wide singleton over the music stream volume and the ringer mode, used to decide whether
 * sound may play. initialize must run first, because the volume and ringer methods use the
 * AudioManager it fetches. It also records whether other music was playing at that moment. The
 * headset receiver created there is registered and unregistered by start and stop. Both do nothing
 * before initialize, and a flag stops start from registering twice.
 */
package com.calvotor.crankyfoodfriends.android;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;

public class VolumeManager {
	// singleton
	private static VolumeManager m_instance = new VolumeManager();
	public final static String TAG = "VolumeManager";
	private boolean m_bInitialized = false;
	private AudioManager m_audioManager = null;
	private int m_maxVolume = 0;
	// イヤホンが挿さっているかを判定するクラス
	private HeadsetStateReceiver m_headsetReceiver = null;
	private boolean m_bRegistedReceiver = false;
	private boolean m_IsPlayingOtherAudio = false;

	private VolumeManager() {
		m_bInitialized = false;
	}
	/**
	 * singleton - インスタンスの提供
	 */
	public static VolumeManager getInstance() {
		return m_instance;
	}
	/**
	 * 通常の音量を取得
	 */
	public int getVolume() {
		return m_audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
	}
	/**
	 * 音量を設定(0から最大音量の範囲に収める)
	 */
	public void setVolume(int v) {
		if (v < 0) v = 0;
		// For example, with a maximum of 15, incVolume at 15 requests 16 and stays at 15.
		if (v > m_maxVolume) v = m_maxVolume;
		// FLAG_SHOW_UI：画面上に音量設定用のインターフェイスを表示
		m_audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, v, AudioManager.FLAG_SHOW_UI);
	}
	/**
	 * 音量を上げる。
	 */
	public void incVolume() {
		setVolume(getVolume() + 1);
	}
	/**
	 * 音量を下げる。
	 */
	public void decVolume() {
		setVolume(getVolume() - 1);
	}
	/**
	 * イヤホンが刺さっているかを判定
	 */
	public boolean isHeadset() {
		// Reports false until initialize has created the receiver.
		if (m_headsetReceiver == null)
			return false;
		return m_headsetReceiver.isPlugged();
	}
	/**
	 * マナーモードかを判定（音がなるモード以外の判定）
	 */
	public boolean isMannerMode() {
		int ringerMode = m_audioManager.getRingerMode();
		boolean bIsNormalMode = (ringerMode == AudioManager.RINGER_MODE_NORMAL);
		// 通常のモード以外の場合、マナーモードと判定する
		return !bIsNormalMode;
	}
	
	/*
	 * サウンドを鳴らしてもよいか(音がなるモード、またはイヤホンが挿さっている)
	 */
	public boolean isSound() {
		boolean mannerMode = isMannerMode();
		boolean headset = isHeadset();
		// For example, vibrate mode with a headset plugged in still allows sound.
		return !mannerMode || headset;
	}
	/**
	 * 初期化
	 */
	public void initialize(Context context) {
		m_audioManager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
		m_maxVolume = m_audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		// This is a snapshot taken only here; IsPlayingOtherAudio returns it unchanged.
		m_IsPlayingOtherAudio = m_audioManager.isMusicActive();
		// The same receiver is kept across repeated initialize calls, so the registered instance
		// is the one that gets unregistered.
		if (m_headsetReceiver == null) {
			m_headsetReceiver = new HeadsetStateReceiver();
		}
		m_bInitialized = true;
	}
	/**
	 * ブロードキャストレシーバーの開始
	 */
	public void startHeadsetReceiver(Context context) {
		if (m_bInitialized) {
			if (!m_bRegistedReceiver) {
				IntentFilter intentFilter = new IntentFilter(Intent.ACTION_HEADSET_PLUG);
				context.registerReceiver(m_headsetReceiver, intentFilter);
			}
			m_bRegistedReceiver = true;
		}
	}
	/**
	 * ブロードキャストレシーバーの終了
	 */
	public void stopHeadsetReceiver(Context context) {
		if (m_bInitialized) {
			if (m_bRegistedReceiver)
				context.unregisterReceiver(m_headsetReceiver);
			m_bRegistedReceiver = false;
		}
	}
	
	public boolean IsPlayingOtherAudio() {
		return m_IsPlayingOtherAudio;
	}

}
