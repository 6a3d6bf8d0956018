/*
 * Tests TabletInterface piece by piece: packet decoding, bad-packet checks, scaling under
 * rotation, how pen status changes become strokes, filtering, the HID and NET read loops, and the
 * LCD echo. Log replaces SigDataType so that each stroke and point becomes a string. params builds
 * the SignatureGem4X5 settings with the format and rotation overridden and no filtering.
 */
package com.calretec.sigplus.util;

import static com.calretec.sigplus.util.Recording.Away;
import static com.calretec.sigplus.util.Recording.Down;
import static com.calretec.sigplus.util.Recording.Near;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TabletInterfaceTest
{
	/**
	 * Logs the strokes and points that the tablet adds.
	 */
	static class Log extends SigDataType
	{
		/**
		 * In the loop tests this list is filled on the reader thread, so events() copies it under
		 * the same lock before the test reads it.
		 */
		final List<String> events = new ArrayList<>();

		Log(TabletParameters params)
		{
			super(params, () -> {
			});
		}

		@Override
		public synchronized void addNewStroke()
		{
			events.add("stroke");
		}

		@Override
		public synchronized void addNewPoint(int x, int y, long pressure)
		{
			events.add(x + "," + y);
		}

		synchronized List<String> events()
		{
			return new ArrayList<>(events);
		}
	}

	/**
	 * The SignatureGem4X5 parameters, under the given format and rotation, with no filtering.
	 */
	static TabletParameters params(int format, int rotation)
	{
		// The overridden getters win over the private fields that setTabletModel writes.
		TabletParameters params = new TabletParameters()
		{
			@Override
			public int getTabletFormat()
			{
				return format;
			}

			@Override
			public int getTabletRotationMode()
			{
				return rotation;
			}
		};
		params.setTabletModel("SignatureGem4X5");
		params.tabletFilterPoints = 1;
		return params;
	}

	@Test
	void packetBytesDecodeByFormat()
	{
		TabletInterface old = new TabletInterface(params(0, 0), null);
		// Format 0 puts the low 7 bits in the first byte and the next 5 bits in the second: 0x10 +
		// 3 × 128 = 400, and 0x7F + 0x1F × 128 = 4095.
		assertEquals(400, old.convertCoordData((byte) 0x10, (byte) 0x03));
		assertEquals(4095, old.convertCoordData((byte) 0xff, (byte) 0xff));
		// Down (0xC1) counts as a packet start and 0x7F does not; Near is near but not down, and
		// Away is not near.
		assertTrue(old.isStartByte((byte) Down));
		assertFalse(old.isStartByte((byte) 0x7f));
		assertTrue(old.isPenNear(Near) && !old.isPenDown(Near) && old.isPenDown(Down));
		assertFalse(old.isPenNear(Away));
		TabletInterface newer = new TabletInterface(params(1, 0), null);
		// Format 1 decodes such bytes in another way and takes status 4, not 0xC0, as near.
		assertEquals(330, newer.convertCoordData((byte) 0x4A, (byte) 0x45));
		assertTrue(newer.isPenNear(4) && !newer.isPenNear(Near));
	}

	@Test
	void badPacketsAreRejected()
	{
		TabletInterface old = new TabletInterface(params(0, 0), null);
		assertFalse(old.isBadPacket(Recording.packet(Down, 4000, 2000)));
		// A data byte of 0x90, and a high part of 0x20 that is wider than 5 bits, make malformed
		// packets; neither counts in badPointCounter.
		assertTrue(old.isBadPacket(new byte[] { (byte) Down, (byte) 0x90, 0, 0, 0 }));
		assertTrue(old.isBadPacket(new byte[] { (byte) Down, 0, 0x20, 0, 0 }));
		assertEquals(0, old.badPointCounter);
		// A well-formed packet at 4095,4095 is also rejected, and it is the only one here that
		// counts.
		assertTrue(old.isBadPacket(Recording.packet(Down, 4095, 4095)));
		assertEquals(1, old.badPointCounter);
		TabletInterface newer = new TabletInterface(params(1, 0), null);
		assertFalse(newer.isBadPacket(new byte[] { 0, 0x40, 0x7f, 0x40, 0x40 }));
		// In format 1, a last byte of 0xC0 makes the packet bad where 0x40 does not.
		assertTrue(newer.isBadPacket(new byte[] { 0, 0x40, 0x40, 0x40, (byte) 0xc0 }));
	}

	@Test
	void scalingMapsTheRawRangeOntoTheLogicalSize()
	{
		// Rotation 0 halves both axes, and a raw x of 4095, past the stop of 4000, is held at the
		// logical 2000. Rotation 90 maps raw 4000,0 to 2000,1000, and rotation 180 maps raw
		// 4000,2000 to 0,0.
		assertEquals("1000,500", scaled(0, 2000, 1000));
		assertEquals("2000,0", scaled(0, 4095, 0));
		assertEquals("2000,1000", scaled(90, 4000, 0));
		assertEquals("0,0", scaled(180, 4000, 2000));
	}

	private static String scaled(int rotation, int x, int y)
	{
		TabletPoint point = new TabletPoint(x, y, 0);
		new TabletInterface(params(0, rotation), null).scaleCoordData(point);
		return point.x + "," + point.y;
	}

	@Test
	void penStatesMakeStrokes()
	{
		TabletParameters params = params(0, 0);
		Log log = new Log(params);
		TabletInterface tablet = new TabletInterface(params, log);
		// A stroke starts at the first down after near and ends with the lift point; down again while
		// near starts the next one; away, then down, only arms the pen.
		sample(tablet, Near, 1);
		sample(tablet, Down, 2);
		sample(tablet, Down, 3);
		sample(tablet, Near, 4);
		sample(tablet, Down, 5);
		sample(tablet, Away, 6);
		sample(tablet, Away, 7);
		sample(tablet, Down, 8);
		sample(tablet, Down, 9);
		// Samples 1, 7 and 8 add nothing, and 4 and 6 end their strokes as lift points.
		assertEquals(List.of("stroke", "2,2", "3,3", "4,4", "stroke", "5,5", "6,6", "stroke", "9,9"), log.events());
		// The two aways leave the pen away before the advance is raised; the log is then cleared,
		// so only the next stroke counts.
		sample(tablet, Away, 10);
		sample(tablet, Away, 11);
		// The timing advance starts the stroke with the last near samples before the down
		params.tabletTimingAdvance = 2;
		log.events.clear();
		sample(tablet, Near, 12);
		sample(tablet, Near, 13);
		sample(tablet, Near, 14);
		sample(tablet, Near, 15);
		sample(tablet, Down, 16);
		// Near samples 12 and 13 are dropped, and 14 and 15 open the stroke ahead of down 16; the
		// field is read live, so changing it mid-test takes effect.
		assertEquals(List.of("stroke", "14,14", "15,15", "16,16"), log.events());
	}

	private static void sample(TabletInterface tablet, int status, int position)
	{
		tablet.processTabletSample(new TabletPoint(position, position, status));
	}

	@Test
	void filterAveragesAndEndsTheStrokeOnTheLiftPoint()
	{
		TabletParameters params = params(0, 0);
		params.tabletFilterPoints = 4;
		Log log = new Log(params);
		TabletInterface tablet = new TabletInterface(params, log);
		tablet.onPenDown(new TabletPoint(100, 100, Down));
		tablet.onPenMove(new TabletPoint(140, 100, Down));
		tablet.onPenUp(new TabletPoint(140, 100, Near));
		// Averaging four points spreads the jump from 100 to 140 into steps of 10, and the lift
		// point at 140 closes the stroke.
		assertEquals(List.of("stroke", "100,100", "110,100", "120,100", "130,100", "140,100", "140,100"),
				log.events());
	}

	@Test
	void hidLoopSkipsBrokenPacketsAndTakesTheStroke(@TempDir Path dir) throws Exception
	{
		ByteArrayOutputStream rec = new ByteArrayOutputStream();
		// Two stray bytes, then a packet cut short, which also takes the packet after it down
		rec.writeBytes(new byte[] { 1, 2, (byte) Down, 0x10, 0x03 });
		rec.writeBytes(Recording.packet(Away, 0, 0));
		// 0x60 is wider than the 5-bit high part, so this packet is malformed and is not counted
		// as a bad point.
		rec.writeBytes(new byte[] { (byte) Down, 0x10, 0x60, 0x10, 0x03 });
		rec.writeBytes(Recording.packet(Down, 4095, 4095));
		rec.writeBytes(Recording.stroke(400, 500, 3600, 500));
		System.setProperty("sigusb.device", Files.write(dir.resolve("pad.rec"), rec.toByteArray()).toString());
		TabletParameters params = params(0, 0);
		params.tabletComPort = "HID1";
		Log log = new Log(params);
		TabletInterface tablet = new TabletInterface(params, log);
		try
		{
			assertTrue(tablet.openTablet());
			// Waits up to about 5 seconds for 13 events: the stroke, eleven down points and the
			// lift point.
			for (int i = 0; i < 100 && log.events().size() < 13; i++)
				Thread.sleep(50);
			assertTrue(tablet.closeTablet());
		} finally
		{
			System.clearProperty("sigusb.device");
		}
		List<String> events = log.events();
		assertEquals(13, events.size(), events.toString());
		// Raw 400,500 and 720,500 halve to 200,250 and 360,250; the lift point at raw 3600,500
		// gives 1800,250.
		assertEquals(List.of("stroke", "200,250", "360,250"), events.subList(0, 3));
		assertEquals("1800,250", events.get(12));
		assertEquals(1, tablet.badPointCounter);
	}

	@Test
	void netTabletReadsItsRecordsFromTheSocket() throws Exception
	{
		TabletParameters params = params(0, 0);
		params.tabletComPort = "NET:localhost";
		Log log = new Log(params);
		TabletInterface tablet = new TabletInterface(params, log);
		// openTablet runs before accept, and the server's backlog holds the tablet's connection
		// until it is accepted.
		try (ServerSocket server = new ServerSocket(47289))
		{
			assertTrue(tablet.openTablet());
			try (Socket pad = server.accept())
			{
				// Tablet data records: near, down, down, near, in raw coordinates
				pad.getOutputStream().write(netRecord(4, 400, 500));
				pad.getOutputStream().write(netRecord(12, 400, 500));
				pad.getOutputStream().write(netRecord(12, 3600, 500));
				pad.getOutputStream().write(netRecord(4, 3600, 500));
				for (int i = 0; i < 100 && log.events().size() < 4; i++)
					Thread.sleep(50);
			}
			assertTrue(tablet.closeTablet());
		}
		// The first down opens the stroke at 200,250, the second adds 1800,250, and the final near
		// adds that point again as the lift point.
		assertEquals(List.of("stroke", "200,250", "1800,250", "1800,250"), log.events());
	}

	/**
	 * An 8-byte record of the network tablet: type 0 (tablet data) in the first four bytes, then
	 * the status, then x and y in 12 bits each.
	 */
	private static byte[] netRecord(int status, int x, int y)
	{
		// x 400 (0x190) and y 500 (0x1F4) give the bytes 0x19, 0x01 and 0xF4; the middle byte
		// joins x's low 4 bits, 0, with y's top 4 bits, 1.
		return new byte[] { 0, 0, 0, 0, (byte) status, (byte) (x >> 4), (byte) (((x & 0xf) << 4) | (y >> 8)),
				(byte) y };
	}

	@Test
	void lcdCommandTakesOnlyTheChecksumAsItsEcho()
	{
		// 7 + 200 = 207: a checksum with its top bit set
		LCDWindowedCmdType cmd = new LCDWindowedCmdType();
		cmd.setCmd(TabletInterface.LCDWriteDisplayCmd);
		cmd.setXPos(200);
		assertTrue(answering(cmd, (byte) 207).lcdSendCommand(cmd));
		// 79 is 207 with its top bit cleared, and it is refused, so the whole reply byte must
		// equal the checksum.
		assertFalse(answering(cmd, (byte) 79).lcdSendCommand(cmd));
	}

	/**
	 * A tablet whose pad answers the command with the given byte, handed on as the reader thread
	 * hands on a reply byte.
	 */
	private static TabletInterface answering(LCDWindowedCmdType cmd, byte reply)
	{
		return new TabletInterface(params(0, 0), null)
		{
			@Override
			public void writeCommand(byte[] cmdString)
			{
				// Only a write of this command's own buffer gets the reply, which goes to
				// processSerialCmdData as the reader thread would pass it.
				if (cmdString == cmd.cmdBuffer)
					processSerialCmdData(reply);
			}
		};
	}
}
