/*
 * Stand-in for the BASS audio library, which no registry serves: only the members that
 * BackgroundSoundService calls. Files are decoded for real (OGG Vorbis through vorbisspi) into
 * 16-bit PCM. The output device is not rebuilt: a silent output on the main looper takes
 * BASS_CONFIG_BUFFER milliseconds of data from each playing stream in turn and drops it.
 */
package com.un4seen.bass;

import android.content.res.AssetManager;
import android.os.Handler;
import android.os.Looper;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

public class BASS {

	public static final int BASS_CONFIG_BUFFER = 0;
	public static final int BASS_SAMPLE_LOOP = 4;
	public static final int BASS_STREAM_DECODE = 0x200000;
	public static final int BASS_STREAMPROC_END = 0x80000000;
	public static final int BASS_ACTIVE_PLAYING = 1;

	public static class Asset {
		AssetManager manager;
		String file;

		public Asset(AssetManager manager, String file) {
			this.manager = manager;
			this.file = file;
		}
	}

	public interface STREAMPROC {
		int STREAMPROC(int handle, ByteBuffer buffer, int length, Object user);
	}

	public static class BASS_CHANNELINFO {
		public int freq;
		public int chans;
	}

	/** a stream: decoded PCM of a file, or a STREAMPROC that feeds it */
	static class Channel {
		byte[] data;
		STREAMPROC proc;
		Object user;
		int flags, freq, chans, position;
		boolean active;
	}

	static final Map<Integer, Channel> channels = new HashMap<>();
	static int lastHandle;
	static int bufferLength = 500;
	static Handler output;

	/** the silent output: every buffer length, drops that much of each playing stream */
	static final Runnable drain = new Runnable() {
		@Override
		public void run() {
			for (Map.Entry<Integer, Channel> e : channels.entrySet()) {
				Channel c = e.getValue();
				if (!c.active || (c.flags & BASS_STREAM_DECODE) != 0)
					continue;
				int len = c.freq * c.chans * 2 * bufferLength / 1000;
				if (c.proc != null) {
					int r = c.proc.STREAMPROC(e.getKey(), ByteBuffer.allocate(len), len, c.user);
					if ((r & BASS_STREAMPROC_END) != 0)
						c.active = false;
				} else {
					read(c, null, len);
				}
			}
			output.postDelayed(this, bufferLength);
		}
	};

	/** takes up to len bytes from the channel's position; it ends, or with BASS_SAMPLE_LOOP wraps, at the end */
	static int read(Channel c, ByteBuffer buf, int len) {
		int n = Math.min(len, c.data.length - c.position);
		if (buf != null)
			buf.put(c.data, c.position, n);
		c.position += n;
		if (c.position >= c.data.length) {
			if ((c.flags & BASS_SAMPLE_LOOP) != 0)
				c.position = 0;
			else
				c.active = false;
		}
		return n;
	}

	/**
	 * Options other than BASS_CONFIG_BUFFER are refused here, though real BASS accepts many.
	 */
	public static boolean BASS_SetConfig(int option, int value) {
		if (option != BASS_CONFIG_BUFFER)
			return false;
		bufferLength = value;
		return true;
	}

	/**
	 * device, freq and flags are ignored here; real BASS opens the given output device with them,
	 * while this stub only starts its silent output.
	 */
	public static boolean BASS_Init(int device, int freq, int flags) {
		if (output != null)
			return false;
		output = new Handler(Looper.getMainLooper());
		output.postDelayed(drain, bufferLength);
		return true;
	}

	public static boolean BASS_Free() {
		if (output == null)
			return false;
		output.removeCallbacks(drain);
		output = null;
		channels.clear();
		return true;
	}

	static int add(Channel c, int flags) {
		if (output == null)
			return 0;
		c.flags = flags;
		c.active = (flags & BASS_STREAM_DECODE) != 0;
		channels.put(++lastHandle, c);
		return lastHandle;
	}

	/**
	 * offset and length are ignored, and the whole file is decoded into memory at once, where real
	 * BASS reads the given range as it plays.
	 */
	public static int BASS_StreamCreateFile(Asset asset, long offset, long length, int flags) {
		Channel c = new Channel();
		// vorbisspi stops at the end of the input and drops what it had read but not decoded, so
		// it gets the file in small pieces
		try (AudioInputStream file = AudioSystem.getAudioInputStream(
				new BufferedInputStream(asset.manager.open(asset.file)) {
					@Override
					public synchronized int read(byte[] b, int off, int len) throws IOException {
						return super.read(b, off, Math.min(len, 64));
					}
				})) {
			AudioFormat format = file.getFormat();
			AudioFormat pcm = new AudioFormat(format.getSampleRate(), 16, format.getChannels(), true, false);
			c.data = AudioSystem.getAudioInputStream(pcm, file).readAllBytes();
			c.freq = (int) pcm.getSampleRate();
			c.chans = pcm.getChannels();
		} catch (Exception e) {
			return 0;
		}
		return add(c, flags);
	}

	public static int BASS_StreamCreate(int freq, int chans, int flags, STREAMPROC proc, Object user) {
		Channel c = new Channel();
		c.freq = freq;
		c.chans = chans;
		c.proc = proc;
		c.user = user;
		return add(c, flags);
	}

	public static boolean BASS_ChannelGetInfo(int handle, BASS_CHANNELINFO info) {
		Channel c = channels.get(handle);
		if (c == null)
			return false;
		info.freq = c.freq;
		info.chans = c.chans;
		return true;
	}

	public static int BASS_ChannelIsActive(int handle) {
		Channel c = channels.get(handle);
		return c != null && c.active ? BASS_ACTIVE_PLAYING : 0;
	}

	public static int BASS_ChannelGetData(int handle, ByteBuffer buffer, int length) {
		Channel c = channels.get(handle);
		if (c == null || c.data == null || !c.active)
			return -1;
		return read(c, buffer, length);
	}

	public static boolean BASS_ChannelPlay(int handle, boolean restart) {
		Channel c = channels.get(handle);
		if (c == null || (c.flags & BASS_STREAM_DECODE) != 0)
			return false;
		// a stream that has played to its end starts again from the beginning
		// a stream that has played to its end starts again from the beginning
		if (restart || (c.data != null && c.position >= c.data.length))
			c.position = 0;
		c.active = true;
		return true;
	}

	public static boolean BASS_ChannelStop(int handle) {
		Channel c = channels.get(handle);
		if (c == null)
			return false;
		c.active = false;
		return true;
	}

	/**
	 * mode is ignored and pos is always taken in bytes, where real BASS reads pos in the unit that
	 * mode names.
	 */
	public static boolean BASS_ChannelSetPosition(int handle, long pos, int mode) {
		Channel c = channels.get(handle);
		if (c == null || c.data == null || pos > c.data.length)
			return false;
		c.position = (int) pos;
		c.active = true;
		return true;
	}
}
