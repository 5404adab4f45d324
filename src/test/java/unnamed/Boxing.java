package unnamed;

import bundle.Device;

/** Enters the boxing game from the launcher and reads the game's private state for the tests. */
final class Boxing {

	static GameView view() {
		return GameView.getInstance();
	}

	/** The field of that name in o's class or one of its superclasses, made accessible. */
	private static java.lang.reflect.Field declared(Object o, String name) {
		// getDeclaredField sees only a class's own fields, so the walk goes up through the
		// superclasses. The first match wins, and if none has the field it throws.
		for (Class c = o.getClass(); c != null; c = c.getSuperclass()) {
			try {
				java.lang.reflect.Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				return f;
			} catch (NoSuchFieldException e) {
			}
		}
		throw new RuntimeException("no field " + name);
	}

	static Object field(Object o, String name) {
		try {
			return declared(o, name).get(o);
		} catch (IllegalAccessException e) {
			throw new RuntimeException(e);
		}
	}

	static void set(Object o, String name, Object value) throws Exception {
		declared(o, name).set(o, value);
	}

	static int levelId() {
		return ((Integer) field(view(), "levelId")).intValue();
	}

	static UpdateLoop level() {
		return (UpdateLoop) field(view(), "level");
	}

	/** The help/menu page on show, or -1 when the menu is closed. */
	static int page() {
		// menuType is read only while the help is active. A closed menu gives -1, which no page
		// number equals.
		return view().help.isActive() ? ((Integer) field(view().help, "menuType")).intValue() : -1;
	}

	/** Waits until the level levelId is loaded and in the given state. */
	static boolean waitLevel(final int levelId, final int state, long ms) throws InterruptedException {
		return Device.waitFor(new Device.Condition() {
			public boolean holds() {
				// view() is null until the game is up. A level that is loaded and in the state
				// still fails the check while a fade runs.
				return view() != null && levelId() == levelId && level().isLoaded() && level().getState() == state
						&& !view().isFading();
			}
		}, ms);
	}

	/** Picks the boxing game in the launcher (its first entry) and waits for its title screen. */
	static void enter() throws InterruptedException {
		Device.boot();
		// by name: loading the launcher's class before the device is up keeps it from starting
		if (!Device.current().getClass().getName().equals("bundle.MenuCanvas")) {
			throw new IllegalStateException("launcher not shown: " + Device.current());
		}
		Device.press(Device.FIRE);
		if (!waitLevel(0, 0, 15000)) {
			throw new IllegalStateException("no title screen");
		}
	}

	private static Thread pacer;

	/**
	 * Paces the game like a device whose screen takes its time to paint. Headless, a paint is
	 * over at once and wakes the game loop (GameView.paint notifies it), so the loop runs frames of
	 * a millisecond or two. Holding the view for most of each 40 ms gives frames of a device's
	 * length, so the fight test's timings match a device; the training and career tests run at the
	 * short frames.
	 */
	static synchronized void pace() {
		// At most one pacer per run; later calls do nothing.
		if (pacer == null) {
			pacer = new Thread() {
				public void run() {
					try {
						while (true) {
							Object v = view();
							if (v != null) {
								synchronized (v) {
									Thread.sleep(30);
								}
							}
							// The 10 ms outside the lock let the game loop take the view and run a
							// frame.
							Thread.sleep(10);
						}
					} catch (InterruptedException e) {
					}
				}
			};
			// A daemon, so the endless loop does not keep the JVM alive after the tests.
			pacer.setDaemon(true);
			pacer.start();
		}
	}

	/** Opens the menu with the right soft key and moves down to item, then confirms it. */
	static void menuItem(int item) throws InterruptedException {
		// The right soft key is pressed only when page 0 is not already on show.
		if (page() != 0) {
			Device.press(Device.SOFT_RIGHT);
		}
		for (int i = 0; i < item; i++) {
			Device.press(Device.DOWN);
		}
		Device.press(Device.FIRE);
	}

	/** Presses a key, up to three times, until it takes effect. */
	static void press(int key, Device.Condition effect) throws Exception {
		// A press can go unseen, so it is repeated. The effect must hold within 600 ms of each
		// press, about 1.8 s in all, before the test fails.
		for (int i = 0; i < 3; i++) {
			Device.press(key);
			if (Device.waitFor(effect, 600)) {
				return;
			}
		}
		org.junit.Assert.fail("no effect of key " + key);
	}

	/** Raises or drops the player's guard. */
	static void stance(final Fighter a, final boolean guard) throws Exception {
		// No key when the guard already matches, since UP with the guard raised dodges instead.
		if (a.isGuarding() != guard) {
			press(guard ? Device.UP : Device.DOWN, new Device.Condition() {
				public boolean holds() {
					return a.isGuarding() == guard;
				}
			});
		}
	}
}
