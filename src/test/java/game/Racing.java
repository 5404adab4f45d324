package game;

import java.lang.reflect.Field;

import bundle.Device;

/**
 * Drives the racing game for the tests of package game: starts it from the launcher, reads the
 * front end's state, and moves the player's car up to the finish line of its last lap so that the
 * race's own code finishes it.
 */
final class Racing {
	static RaceCanvas game;

	/** Boots the suite, starts the racing game (Down, Fire) and passes the intro without sound. */
	static RaceCanvas start() throws Exception {
		enter();
		// The right soft key at the sound prompt keeps sound off.
		Device.press(Device.SOFT_RIGHT);
		await(4);
		return game;
	}

	/** After the game's own Exit, starts the suite again from MicroEmulator's launcher. */
	static RaceCanvas restart() throws Exception {
		Device.relaunch();
		return enter();
	}

	/** Boots the suite, starts the racing game (Down, Fire) and waits for the sound prompt. */
	static RaceCanvas enter() throws Exception {
		Device.boot();
		Device.press(Device.DOWN);
		Device.press(Device.FIRE);
		if (!Device.waitFor(new Device.Condition() {
			public boolean holds() {
				return Device.current() instanceof RaceCanvas;
			}
		}, 30000)) {
			throw new AssertionError("the racing game did not start");
		}
		// Taken only once the canvas is on the display.
		game = RaceCanvas.getInstance();
		// State 1 is the sound prompt.
		await(1);
		return game;
	}

	/** From the main menu, its second entry: a new career with the first car bought, on to the hub. */
	static void newCareer() throws Exception {
		keys(new int[] {Device.DOWN, Device.FIRE}, 19);
		key(Device.FIRE, 20);
		key(Device.SOFT_LEFT, 11);
	}

	static Object get(Object owner, String name) throws Exception {
		// getDeclaredField searches the owner's own class only; fields of its superclasses are not
		// found.
		Field field = owner.getClass().getDeclaredField(name);
		// Needed to reach private fields.
		field.setAccessible(true);
		return field.get(owner);
	}

	static void set(Object owner, String name, int value) throws Exception {
		Field field = owner.getClass().getDeclaredField(name);
		field.setAccessible(true);
		field.setInt(owner, value);
	}

	/** Calls one of the owner's own methods, all of whose parameters are ints. */
	static void call(Object owner, String name, int[] args) throws Exception {
		Class[] types = new Class[args.length];
		Object[] values = new Object[args.length];
		for (int i = 0; i < args.length; i++) {
			// Integer.TYPE, so the lookup matches int parameters and not Integer ones.
			types[i] = Integer.TYPE;
			values[i] = new Integer(args[i]);
		}
		// Looks only among the owner's own class's methods, as get does for fields.
		java.lang.reflect.Method method = owner.getClass().getDeclaredMethod(name, types);
		method.setAccessible(true);
		method.invoke(owner, values);
	}

	static GameLoop screen() throws Exception {
		return (GameLoop) get(game, "activeScreen");
	}

	/** The front end's state, or -1 while another screen runs. */
	static int state() throws Exception {
		GameLoop screen = screen();
		// Also -1 while the front end is not ready yet.
		return screen instanceof GameScreen && screen.isReady() ? ((Byte) get(screen, "state")).intValue() : -1;
	}

	/** Waits until the front end shows the state and its fade is over, then paints it. */
	static void await(final int state) throws Exception {
		if (!Device.waitFor(new Device.Condition() {
			public boolean holds() throws Exception {
				// The fade must be over too, or the next key could arrive during it.
				return state() == state && !game.isScrolling();
			}
		}, 60000)) {
			throw new AssertionError("state " + state + " not reached; state is " + state());
		}
		// Painted once reached, so every screen the tests pass through is drawn.
		Device.paint();
	}

	/** Presses the keys in turn, then waits for the state. */
	static void keys(int[] keys, int state) throws Exception {
		for (int i = 0; i < keys.length; i++) {
			// There is no wait between presses; only the final state is checked.
			Device.press(keys[i]);
		}
		await(state);
	}

	static void key(int key, int state) throws Exception {
		keys(new int[] {key}, state);
	}

	/** Waits for the race to load and returns it. */
	static RaceScreen race() throws Exception {
		if (!Device.waitFor(new Device.Condition() {
			public boolean holds() throws Exception {
				return screen() instanceof RaceScreen && screen().isReady();
			}
		}, 60000)) {
			throw new AssertionError("the race did not load");
		}
		return (RaceScreen) screen();
	}

	/**
	 * Waits for the race to load, puts the player just before the line on its last lap at 100 km/h
	 * and waits for the results the race hands back.
	 */
	static void win() throws Exception {
		Object race = race();
		// Held under the game's lock, so no frame sees the fields half set.
		synchronized (game) {
			((int[]) get(race, "laps"))[0] = ((Integer) get(race, "lapCount")).intValue();
			((Spline) get(race, "spline")).setLength(0, 0xFFF0);
			((Fighter[]) get(race, "racers"))[0].speed = 10 << 16;
		}
		await(25);
	}
}
