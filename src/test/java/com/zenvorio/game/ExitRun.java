package com.zenvorio.game;

import static org.junit.Assert.fail;

import com.belsano.main.NB;

import org.junit.Test;

/** Run by GameJobsTest in a JVM of its own: Back in the game ends with 500, finish and exit(0). */
public class ExitRun extends GameTestBase {

	@Test
	public void backPressed() {
		final BaseGameActivity a = startGame();
		initSdk();
		Runtime.getRuntime().addShutdownHook(new Thread() {
			public void run() {
				System.out.println("at exit: finishing=" + a.isFinishing() + " nbInited=" + NB.getInstance().isInited());
			}
		});
		sdk.BackPressed();
		idle();
		fail("the process did not end");
	}
}
