/*
 * Builds the byte buffer for a windowed LCD command, which lcdSendCommand hands to writeCommand as
 * cmdBuffer. The setters fill fixed offsets, so they may run in any order.
 */
package com.calretec.sigplus.util;

/**
 * LCD Windowed Command Class This class lays out a windowed LCD command: the
 * command byte, the mode byte, then the x and y position and the x and y
 * size, two bytes each with the low byte first, then the data.
 */

public class LCDWindowedCmdType
{
	// The size of the command before its data
	static final int HeaderSize = 10;
	// The bytes sent to the tablet
	public byte[] cmdBuffer;
	// How many bytes of cmdBuffer are sent
	public int cmdSize;

	public LCDWindowedCmdType()
	{
		this(0);
	}

	public LCDWindowedCmdType(int dataSize)
	{
		cmdSize = HeaderSize + dataSize;
		cmdBuffer = new byte[cmdSize];
	}

	public void setCmd(byte cmd)
	{
		cmdBuffer[0] = cmd;
	}

	public void setMode(int mode)
	{
		cmdBuffer[1] = (byte) mode;
	}

	public void setXPos(int xPos)
	{
		setWord(2, xPos);
	}

	public void setYPos(int yPos)
	{
		setWord(4, yPos);
	}

	public void setXSize(int xSize)
	{
		setWord(6, xSize);
	}

	public void setYSize(int ySize)
	{
		setWord(8, ySize);
	}

	/**
	 * Copies as many bytes of data as the command was made for.
	 */

	public void setData(byte[] data)
	{
		// data must hold at least cmdSize - HeaderSize bytes, or arraycopy throws
		// IndexOutOfBoundsException. Extra bytes are ignored, and after the no-argument
		// constructor nothing is copied.
		System.arraycopy(data, 0, cmdBuffer, HeaderSize, cmdSize - HeaderSize);
	}

	/**
	 * Only the low 16 bits survive, low byte first: 200 gives 200, 0, and 0x1234 gives 0x34, 0x12.
	 */
	void setWord(int index, int value)
	{
		cmdBuffer[index] = (byte) (value & 0xff);
		cmdBuffer[index + 1] = (byte) ((value >> 8) & 0xff);
	}
}
