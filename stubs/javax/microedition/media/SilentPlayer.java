// Stand-in for an MMAPI (javax.microedition.media) sound player for MicroEmulator: it plays nothing.
package javax.microedition.media;

import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import javax.microedition.media.control.VolumeControl;

/**
 * A silent Player that goes through the MMAPI states and events. A started sound lasts as long as
 * its AMR frames (20 ms each, after the "#!AMR\n" header; other data: 1 ms per 2 bytes), then
 * listeners hear END_OF_MEDIA from a daemon timer thread. It is its own VolumeControl.
 */
final class SilentPlayer implements Player, VolumeControl {
	/** AMR-NB frame sizes in bytes by frame type, header byte included. */
	private static final int[] FRAME = { 13, 14, 16, 18, 20, 21, 27, 32, 6, 1, 1, 1, 1, 1, 1, 1 };
	private static final Timer TIMER = new Timer(true);

	private final String type;
	private final long duration; // microseconds
	private final Vector listeners = new Vector();
	private int state = UNREALIZED, loops = 1, loopsLeft, level = 100;
	private boolean muted;
	private long time, startedAt; // media time, and the clock (ms) when it was last started
	private TimerTask end;

	SilentPlayer(String type, byte[] data) {
		this.type = type;
		// The duration is estimated from the bytes, not decoded from the media, so 1000 bytes of
		// non-AMR data give 500000 microseconds, or half a second.
		long us = data.length * 500L;
		if (new String(data, 0, Math.min(6, data.length)).equals("#!AMR\n")) {
			us = 0;
			// Frames are only counted, never decoded: the frame type is the 4 bits above the low 3
			// of each frame's header byte, so 0x3C gives type 7, a 32-byte frame, and each frame
			// adds 20 ms.
			for (int i = 6; i < data.length; i += FRAME[data[i] >> 3 & 15]) us += 20000;
		}
		duration = us;
	}

	private void open() {
		if (state == CLOSED) throw new IllegalStateException();
	}

	public synchronized void realize() {
		open();
		if (state == UNREALIZED) state = REALIZED;
	}

	public synchronized void prefetch() {
		realize();
		if (state == REALIZED) state = PREFETCHED;
	}

	public void start() {
		Long at;
		synchronized (this) {
			prefetch();
			if (state == STARTED) return;
			if (time >= duration) time = 0;
			state = STARTED;
			loopsLeft = loops;
			startedAt = System.currentTimeMillis();
			at = new Long(time);
		}
		post(PlayerListener.STARTED, at);
		synchronized (this) {
			if (state == STARTED && end == null) schedule();
		}
	}

	private void schedule() {
		startedAt = System.currentTimeMillis();
		end = new TimerTask() {
			public void run() {
				ended(this);
			}
		};
		TIMER.schedule(end, (duration - time) / 1000);
	}

	private void ended(TimerTask task) {
		synchronized (this) {
			if (task != end) return;
			end = null;
			time = duration;
			if (loopsLeft > 0) loopsLeft--;
			if (loopsLeft != 0) {
				time = 0;
				schedule();
			} else state = PREFETCHED;
		}
		try {
			post(PlayerListener.END_OF_MEDIA, new Long(duration));
		} catch (RuntimeException e) { // keeps the shared timer thread alive
			e.printStackTrace();
		}
	}

	public void stop() {
		Long at;
		synchronized (this) {
			open();
			if (state != STARTED) return;
			time = getMediaTime();
			state = PREFETCHED;
			end.cancel();
			end = null;
			at = new Long(time);
		}
		post(PlayerListener.STOPPED, at);
	}

	public void deallocate() {
		stop();
		synchronized (this) {
			if (state == PREFETCHED) state = REALIZED;
		}
	}

	public void close() {
		synchronized (this) {
			if (state == CLOSED) return;
			if (end != null) end.cancel();
			end = null;
			state = CLOSED;
		}
		post(PlayerListener.CLOSED, null);
	}

	public synchronized long setMediaTime(long now) {
		open();
		if (state == UNREALIZED) throw new IllegalStateException();
		time = Math.max(0, Math.min(duration, now));
		if (end != null) {
			end.cancel();
			schedule();
		}
		return time;
	}

	public synchronized long getMediaTime() {
		open();
		return state == STARTED ? Math.min(duration, time + (System.currentTimeMillis() - startedAt) * 1000) : time;
	}

	public synchronized int getState() { return state; }

	public synchronized long getDuration() {
		open();
		return duration;
	}

	public synchronized String getContentType() {
		open();
		return type;
	}

	public synchronized void setLoopCount(int count) {
		open();
		if (state == STARTED) throw new IllegalStateException();
		if (count == 0) throw new IllegalArgumentException();
		loops = count;
	}

	public void addPlayerListener(PlayerListener listener) {
		open();
		if (listener != null) listeners.addElement(listener);
	}

	public void removePlayerListener(PlayerListener listener) {
		open();
		listeners.removeElement(listener);
	}

	private void post(String event, Object data) {
		Object[] ls = new Object[listeners.size()];
		listeners.copyInto(ls);
		for (int i = 0; i < ls.length; i++) ((PlayerListener) ls[i]).playerUpdate(this, event, data);
	}

	public synchronized Control getControl(String name) {
		open();
		if (state == UNREALIZED) throw new IllegalStateException();
		if (name == null) throw new IllegalArgumentException();
		// Only VolumeControl is offered, and its level and mute change no sound; any other control
		// name gives null.
		return name.equals("VolumeControl") || name.equals("javax.microedition.media.control.VolumeControl") ? this : null;
	}

	public Control[] getControls() {
		return new Control[] { getControl("VolumeControl") };
	}

	public void setMute(boolean mute) {
		synchronized (this) {
			if (muted == mute) return;
			muted = mute;
		}
		post(PlayerListener.VOLUME_CHANGED, this);
	}

	public synchronized boolean isMuted() { return muted; }

	public int setLevel(int level) {
		synchronized (this) {
			level = Math.max(0, Math.min(100, level));
			if (this.level == level) return level;
			this.level = level;
		}
		post(PlayerListener.VOLUME_CHANGED, this);
		return level;
	}

	public synchronized int getLevel() { return level; }
}
