/*
 * Checks the first screen after start: a new uuid opens the wizard's welcome with its terms and
 * next button, while a registered tablet shows the home tiles.
 */
package com.jaltabex.oscarsenior;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The app starts, as a fresh install and as a tablet that finished its set-up. */
public class StartTest extends AppTest {

	@Test
	public void freshInstallShowsTheWizardsWelcome() {
		startFresh("tablet-new-0001");
		assertTrue(host.current() instanceof WizardActivity);
		assertNotNull(host.find("terms"));
		assertNotNull(host.find("next"));
	}

	@Test
	public void registeredTabletLaysOutTheHomeScreensTiles() {
		startRegistered();
		assertTrue(host.current() instanceof MainActivity);
		for (String id : new String[] {"icon_battery", "icon_connection", "contacts_grid", "tasks_list"}) {
			assertNotNull(id, host.find(id));
		}
		// The registered tablet's grid holds two contacts.
		assertEquals(2, ((android.widget.GridView) host.find("contacts_grid")).getCount());
	}
}
