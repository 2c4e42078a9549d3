package com.dortario.hktbvalueoffer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest extends AppTestSupport {

	@Test
	public void splashOpensTheFiveTabsWithTheHomeGroupRunning() {
		IndexGroup index = launch();
		assertEquals(5, index.getTabWidget().getTabCount());
		assertTrue(group(index) instanceof MainActivityGroup);
		assertTrue(screen(index) instanceof MainActivity);
	}
}
