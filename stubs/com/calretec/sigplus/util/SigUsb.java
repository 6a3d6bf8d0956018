/*
 * Stand-in for the signature pad's USB/HID driver, since the pad is a device that these machines
 * lack. The pad is a recording: the file named by the system property sigusb.device, read as the
 * bytes that the pad sends, 5-byte packets in tablet format 0. Bytes appended to the file while
 * the program runs come in as they are written. Commands to the pad go nowhere.
 */
package com.calretec.sigplus.util;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

public class SigUsb
{
	// The most bytes returned by one getSerialData call, twelve packets
	private static final int MaxReadBytes = 60;
	private static final int PacketSize = 5;
	// The recording while the port is open, null while it is closed
	private volatile File device;
	// How far the recording has been read; kept across a close and open so no stroke is replayed
	private long position;

	/**
	 * Opens the pad when sigusb.device names a readable file.
	 */
	public boolean openUsbPort(String port)
	{
		String path = System.getProperty("sigusb.device");
		File file = path == null ? null : new File(path);
		if (file == null || !file.isFile() || !file.canRead())
			return false;
		device = file;
		return true;
	}

	public void closeUsbPort()
	{
		device = null;
	}

	/**
	 * The bytes of the recording not returned yet, in whole packets, at most 60 a call; an empty
	 * array when there are none or the port is closed.
	 */
	public byte[] getSerialData()
	{
		File file = device;
		if (file == null)
			return new byte[0];
		try (RandomAccessFile in = new RandomAccessFile(file, "r"))
		{
			long count = Math.min(in.length() - position, MaxReadBytes);
			byte[] data = new byte[(int) (count - count % PacketSize)];
			in.seek(position);
			in.readFully(data);
			position += data.length;
			return data;
		} catch (IOException e)
		{
			return new byte[0];
		}
	}

	public void putCmdString(byte[] cmdString)
	{
	}

	/**
	 * The USB transport's packed point; this pad sends only HID data, so never a point.
	 */
	public long getPointData()
	{
		return 0;
	}
}
