/*
 * Supplies one silent mixer whose mixer, clips and source data lines are dynamic proxies answering
 * methods by name.
 */
package stubs;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.Clip;
import javax.sound.sampled.Control;
import javax.sound.sampled.Line;
import javax.sound.sampled.LineEvent;
import javax.sound.sampled.LineListener;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.SourceDataLine;
import javax.sound.sampled.spi.MixerProvider;

/**
 * Stand-in for a sound card, for machines that have none (CI, servers): a Java Sound mixer whose
 * lines play silently in real time. A clip takes as long as its sound, counts its loops and then
 * tells its listeners STOP, as a real line does; a source data line (what the MIDI synthesizer
 * behind MicroEmulator's MIDI player writes to) takes each write in the time it would sound. So
 * the players reach their end of media. It is found through META-INF/services; a machine with a
 * sound card does not need it.
 */
public class NullAudio extends MixerProvider {
	static final Mixer.Info INFO = new Mixer.Info("Null audio", "stubs", "Plays nothing, in real time", "1") {
	};

	public Mixer.Info[] getMixerInfo() {
		return new Mixer.Info[] { INFO };
	}

	public Mixer getMixer(Mixer.Info info) {
		return (Mixer) Proxy.newProxyInstance(Mixer.class.getClassLoader(), new Class[] { Mixer.class },
				new InvocationHandler() {
					public Object invoke(Object proxy, Method m, Object[] a) {
						String name = m.getName();
						if (name.equals("getMixerInfo"))
							return INFO;
						if (name.equals("isLineSupported"))
							return lineClass((Line.Info) a[0]) != null;
						// Any line info gets a line, a source data line when it is not a clip,
						// where a real mixer throws IllegalArgumentException for an unsupported
						// line.
						if (name.equals("getLine"))
							return lineClass((Line.Info) a[0]) == Clip.class ? newClip() : newSourceLine();
						if (name.equals("getSourceLineInfo"))
							return new Line.Info[] { new Line.Info(Clip.class), new Line.Info(SourceDataLine.class) };
						if (name.equals("getMaxLines"))
							return Integer.valueOf(-1);
						return defaultValue(m);
					}
				});
	}

	static Class<?> lineClass(Line.Info info) {
		if (info.getLineClass().isAssignableFrom(Clip.class))
			return Clip.class;
		if (info.getLineClass().isAssignableFrom(SourceDataLine.class))
			return SourceDataLine.class;
		return null;
	}

	/**
	 * Unhandled methods get zero, false, an empty array or null, so getControl gives null here,
	 * unlike Java Sound, which throws IllegalArgumentException.
	 */
	static Object defaultValue(Method m) {
		Class<?> t = m.getReturnType();
		if (t == boolean.class)
			return Boolean.FALSE;
		if (t == int.class)
			return Integer.valueOf(0);
		if (t == long.class)
			return Long.valueOf(0);
		if (t == float.class)
			return Float.valueOf(0);
		if (t == Control[].class)
			return new Control[0];
		if (t == Line[].class)
			return new Line[0];
		if (t == Line.Info[].class)
			return new Line.Info[0];
		return null;
	}

	static Clip newClip() {
		return (Clip) Proxy.newProxyInstance(Clip.class.getClassLoader(), new Class[] { Clip.class }, new ClipHandler());
	}

	static SourceDataLine newSourceLine() {
		return (SourceDataLine) Proxy.newProxyInstance(SourceDataLine.class.getClassLoader(),
				new Class[] { SourceDataLine.class }, new InvocationHandler() {
					AudioFormat format = new AudioFormat(44100, 16, 2, true, false);
					boolean open, running;
					long frames;

					public Object invoke(Object line, Method m, Object[] a) throws InterruptedException {
						String name = m.getName();
						if (name.equals("open")) {
							if (a != null && a.length > 0)
								format = (AudioFormat) a[0];
							open = true;
						} else if (name.equals("close")) {
							open = running = false;
						} else if (name.equals("start") || name.equals("stop")) {
							running = name.equals("start");
						} else if (name.equals("write")) {
							int length = ((Integer) a[2]).intValue(), size = Math.max(1, format.getFrameSize());
							frames += length / size;
							// The data is dropped and each write sleeps its full sounding time,
							// where a real line returns once the data fits its buffer.
							Thread.sleep((long) (length / size * 1000 / format.getFrameRate()));
							return Integer.valueOf(length);
						} else if (name.equals("getFormat")) {
							return format;
						} else if (name.equals("getBufferSize") || name.equals("available")) {
							return Integer.valueOf((int) format.getFrameRate() / 10 * Math.max(1, format.getFrameSize()));
						} else if (name.equals("getFramePosition")) {
							return Integer.valueOf((int) frames);
						} else if (name.equals("getLongFramePosition")) {
							return Long.valueOf(frames);
						} else if (name.equals("getMicrosecondPosition")) {
							return Long.valueOf((long) (frames * 1000000L / format.getFrameRate()));
						} else if (name.equals("isOpen")) {
							return Boolean.valueOf(open);
						} else if (name.equals("isRunning") || name.equals("isActive")) {
							return Boolean.valueOf(running);
						} else if (name.equals("getLineInfo")) {
							return new Line.Info(SourceDataLine.class);
						} else if (name.equals("hashCode")) {
							return Integer.valueOf(System.identityHashCode(line));
						} else if (name.equals("equals")) {
							return Boolean.valueOf(line == a[0]);
						}
						return defaultValue(m);
					}
				});
	}

	/** One clip: its length, position and the thread that ends it. */
	static class ClipHandler implements InvocationHandler {
		final List<LineListener> listeners = new ArrayList<LineListener>();
		long lengthMicros, positionMicros, startedAt;
		int loopsLeft;
		boolean open, running;
		Thread player;

		public synchronized Object invoke(Object clip, Method m, Object[] a) throws Exception {
			String name = m.getName();
			if (name.equals("open")) {
				if (a != null && a.length == 1) {
					AudioInputStream in = (AudioInputStream) a[0];
					// Only the length is taken from the stream; the clip keeps no audio data.
					lengthMicros = (long) (in.getFrameLength() * 1000000L / in.getFormat().getFrameRate());
				}
				open = true;
				tell(clip, LineEvent.Type.OPEN);
			} else if (name.equals("start") || name.equals("loop")) {
				loopsLeft = name.equals("loop") ? ((Integer) a[0]).intValue() : 0;
				play((Clip) clip);
			} else if (name.equals("stop")) {
				halt(clip);
			} else if (name.equals("close")) {
				halt(clip);
				open = false;
				tell(clip, LineEvent.Type.CLOSE);
			} else if (name.equals("addLineListener")) {
				listeners.add((LineListener) a[0]);
			} else if (name.equals("removeLineListener")) {
				listeners.remove(a[0]);
			} else if (name.equals("setMicrosecondPosition")) {
				positionMicros = Math.min(((Long) a[0]).longValue(), lengthMicros);
			} else if (name.equals("getMicrosecondPosition")) {
				return Long.valueOf(position());
			} else if (name.equals("getMicrosecondLength")) {
				return Long.valueOf(lengthMicros);
			} else if (name.equals("isOpen")) {
				return Boolean.valueOf(open);
			} else if (name.equals("isRunning") || name.equals("isActive")) {
				return Boolean.valueOf(running);
			} else if (name.equals("hashCode")) {
				return Integer.valueOf(System.identityHashCode(clip));
			} else if (name.equals("equals")) {
				return Boolean.valueOf(clip == a[0]);
			} else if (name.equals("getLineInfo")) {
				return new Line.Info(Clip.class);
			}
			return defaultValue(m);
		}

		long position() {
			return running ? Math.min(lengthMicros, positionMicros + (System.nanoTime() - startedAt) / 1000) : positionMicros;
		}

		void play(final Clip clip) {
			if (running)
				return;
			running = true;
			startedAt = System.nanoTime();
			tell(clip, LineEvent.Type.START);
			player = new Thread("null audio clip") {
				public void run() {
					try {
						while (true) {
							long left;
							synchronized (ClipHandler.this) {
								left = lengthMicros - position();
								if (player != this)
									return;
								if (left <= 0 && loopsLeft == 0) {
									running = false;
									player = null;
									positionMicros = lengthMicros;
								} else if (left <= 0) {
									if (loopsLeft > 0)
										loopsLeft--;
									positionMicros = 0;
									startedAt = System.nanoTime();
									continue;
								}
							}
							if (left <= 0) {
								// Told outside the lock: a listener may stop or close the clip.
								tell(clip, LineEvent.Type.STOP);
								return;
							}
							Thread.sleep(Math.max(1, left / 1000));
						}
					} catch (InterruptedException e) {
					}
				}
			};
			player.setDaemon(true);
			player.start();
		}

		void halt(Object clip) {
			if (!running)
				return;
			positionMicros = position();
			running = false;
			player = null;
			tell(clip, LineEvent.Type.STOP);
		}

		void tell(Object clip, LineEvent.Type type) {
			LineEvent event = new LineEvent((Line) clip, type, positionMicros);
			for (LineListener l : new ArrayList<LineListener>(listeners))
				l.update(event);
		}
	}
}
