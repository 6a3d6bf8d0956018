/*
 * Encodes pen samples as the 5-byte format-0 packets that recording files hold.
 */
package com.calretec.sigplus.util;

import java.io.ByteArrayOutputStream;

/**
 * Builds pad recordings: 5-byte packets of tablet format 0, in raw coordinates.
 */
public class Recording
{
	public static final int Near = 0xC0;
	public static final int Down = 0xC1;
	public static final int Away = 0x80;

	public static byte[] packet(int status, int x, int y)
	{
		// x and y are each split into 7 low bits and 5 high bits, 12 bits up to 4095: x 400 gives
		// 0x10, 0x03.
		return new byte[] { (byte) status, (byte) (x & 0x7f), (byte) ((x >> 7) & 0x1f), (byte) (y & 0x7f),
				(byte) ((y >> 7) & 0x1f) };
	}

	/**
	 * A straight stroke in ten steps: near at its start, down along it, then near and away at its end.
	 */
	public static byte[] stroke(int x1, int y1, int x2, int y2)
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.writeBytes(packet(Near, x1, y1));
		// i runs from 0 to 10, so the eleven down packets include both ends.
		for (int i = 0; i <= 10; i++)
			out.writeBytes(packet(Down, x1 + (x2 - x1) * i / 10, y1 + (y2 - y1) * i / 10));
		out.writeBytes(packet(Near, x2, y2));
		out.writeBytes(packet(Away, x2, y2));
		return out.toByteArray();
	}
}
