/*
 * Drives a SigPlus on port HID1 against recording files named by sigusb.device. Checks when the
 * tablet state reaches 1, and that closing and reopening after a clear brings back no old strokes.
 */
package com.calretec.sigplus;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.calretec.sigplus.util.Recording;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SigPlusTest
{
	@TempDir
	Path dir;

	@AfterEach
	void unplug()
	{
		// Clearing the property after each test leaves the next test with no pad.
		System.clearProperty("sigusb.device");
	}

	private static SigPlus pad()
	{
		SigPlus pad = new SigPlus();
		pad.setTabletModel("SignatureGem4X5");
		pad.setTabletComPort("HID1");
		return pad;
	}

	@Test
	void tabletStateIsOneOnlyWhileThePadIsOpen() throws Exception
	{
		SigPlus pad = pad();
		pad.setTabletState(1);
		// With no sigusb.device set, the open fails and the state stays 0.
		assertEquals(0, pad.getTabletState());
		// An empty recording is enough to open the pad.
		System.setProperty("sigusb.device", Files.write(dir.resolve("pad.rec"), new byte[0]).toString());
		pad.setTabletState(1);
		assertEquals(1, pad.getTabletState());
		pad.setTabletState(0);
		assertEquals(0, pad.getTabletState());
	}

	@Test
	void clearAndReacquireTakeOnlyTheNewStrokes() throws Exception
	{
		Path rec = Files.write(dir.resolve("pad.rec"), Recording.stroke(400, 500, 3600, 500));
		System.setProperty("sigusb.device", rec.toString());
		SigPlus pad = pad();
		List<Object> sources = new CopyOnWriteArrayList<>();
		pad.addSigPlusListener(new SigPlusListener()
		{
			@Override public void handleTabletTimerEvent(SigPlusEvent0 evt) {}
			@Override public void handleNewTabletData(SigPlusEvent0 evt) { sources.add(evt.getSource()); }
			@Override public void handleKeyPadData(SigPlusEvent0 evt) {}
		});
		pad.setTabletState(1);
		awaitStrokes(pad, 1);
		// As the window's Limpar does
		pad.clearTablet();
		pad.setTabletState(0);
		pad.setTabletState(1);
		// The reopened pad goes on from where the recording was last read, so the first stroke is
		// not replayed.
		assertEquals(0, pad.getNumberOfStrokes());
		Files.write(rec, Recording.stroke(3000, 1000, 3000, 1800), StandardOpenOption.APPEND);
		awaitStrokes(pad, 1);
		// The pause gives any extra stroke time to show before the count is checked again.
		Thread.sleep(300);
		assertEquals(1, pad.getNumberOfStrokes());
		assertSame(pad, sources.get(0));
		pad.setTabletState(0);
	}

	private static void awaitStrokes(SigPlus pad, int strokes) throws InterruptedException
	{
		// Polls up to 100 times, 50 ms apart, about 5 seconds, then asserts the exact count.
		for (int i = 0; i < 100 && pad.getNumberOfStrokes() < strokes; i++)
			Thread.sleep(50);
		assertEquals(strokes, pad.getNumberOfStrokes());
	}
}
