package com.jaltabex.oscarsenior;

import android.app.Application;

import com.jaltabex.oscarsenior.util.SettingsManager;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.util.function.BooleanSupplier;

import backend.BackendServer;
import backend.State;

/**
 * Base of the tests that run the app as the program joins it: a fresh backend stand-in from the seed
 * on ports 80 and 4321 (and HTTPS on 443) for each test, and the app started through Host.
 */
@RunWith(Host.Runner.class)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi", shadows = ShadowBatteryContextImpl.class)
public abstract class AppTest {

	/** The seed's senior (user 1) and the tablet linked to it. */
	protected static final String SENIOR = "1";
	protected static final String UUID = Host.TABLET_UUID;

	protected BackendServer backend;
	protected Host host;

	@Before
	public void startBackend() throws Exception {
		backend = new BackendServer(new File("stubs/backend/seed.json"));
		backend.start();
	}

	@After
	public void stopAll() throws Exception {
		if (host != null) {
			host.stop();
		}
		backend.stop();
	}

	protected Application app() {
		return RuntimeEnvironment.getApplication();
	}

	protected State state() {
		return backend.state;
	}

	/** Starts the app as the seed's tablet after its set-up, and waits until it is connected. */
	protected Host startRegistered() {
		SettingsManager sm = new SettingsManager(app());
		sm.setFirstRun(false);
		sm.setRegistered(SENIOR);
		sm.setRegisterDetails("family@example.com", "Anna", "Novak");
		host = Host.start(UUID);
		await(() -> SocketConnectionService.isConnected, 30000);
		host.settle(1500);
		return host;
	}

	/** Starts the app as a fresh install with the given device id. */
	protected Host startFresh(String uuid) {
		host = Host.start(uuid);
		return host;
	}

	/** Runs the app until the condition holds; fails after the timeout. */
	protected void await(BooleanSupplier condition, long timeoutMillis) {
		long end = System.currentTimeMillis() + timeoutMillis;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out; screen:\n" + (host == null ? "" : host.screen()));
			}
			host.settle(100);
		}
	}
}
