/*
 * Turns a stream of length-prefixed Speex frames into 16-bit little-endian PCM bytes, one decoded
 * frame at a time. read() takes a size byte and then that many encoded bytes from the source.
 * decode() turns them into samples in decodedData and then into bytes in outputData, and later
 * read() calls hand those bytes out until readOfs reaches outputSize. A zero size byte is skipped
 * while ignoreEOF is true, but the source must end right after one, or an EOFException is raised.
 */
package com.beltelor.audio;

import com.beltelor.speex.SpeexCodec;
import com.beltelor.speex.SpeexCodecUtils;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.StreamCorruptedException;
import java.util.Arrays;

/**
 * Decodes an InputStream of raw speex frames, returning another InputStream of
 * PCM LINEAR_16 data.
 */
public class SpeexRawDecodingInputStream extends InputStream
{
	private boolean ignoreEOF = true;

	private InputStream in;
	private SpeexCodec speex;
	private int ofs;

	private int lastFrameSize;

	private short[] decodedData;
	private byte[] outputData;
	private int readOfs, outputSize;
	private boolean eof;
	private int currentFrameSize;

	public SpeexRawDecodingInputStream(InputStream in)
	{
		this.in = in;
		speex = SpeexCodecUtils.getInstance();
		decodedData = new short[320];
		// readOfs starts at 640 while outputSize is 0, so the first read() always fetches and
		// decodes a frame.
		readOfs = (outputData = new byte[640]).length;
	}

	protected void decode(byte[] encodedData, int size) throws StreamCorruptedException
	{
		currentFrameSize = speex.decode(encodedData, decodedData, size);
		if (currentFrameSize <= 0)
		{
			throw new StreamCorruptedException("Frame size = " + currentFrameSize);
		}

		// Each sample is written low byte first; for example a 160-sample frame fills 320 of the
		// 640 bytes and sets outputSize to 320.
		int p = 0;
		for (int i = 0; i < currentFrameSize; ++i)
		{
			short s = decodedData[i];
			outputData[p++] = (byte) (s & 0xFF);
			outputData[p++] = (byte) ((s >> 8) & 0xFF);
		}

		outputSize = p;
	}

	public int read() throws IOException
	{
		if (outputData == null)
		{
			throw new IOException("Stream closed");
		}

		if (eof)
		{
			return -1;
		}

		if (readOfs >= outputSize)
		{
			int sz;

			for (;;)
			{
				int first = in.read();

				if (first < 0)
				{
					// lastFrameSize holds the last size byte seen, so a clean end needs the byte
					// just before the end of the source to be zero.
					if (lastFrameSize != 0)
					{
						throw new EOFException("Did not find stream zero marker");
					}
					eof = true;
					return -1;
				}

				sz = first & 0xFF;
				if (sz == 0 && !ignoreEOF)
				{
					eof = true;
					return -1;  // EOF
				}

				lastFrameSize = sz;

				if (sz > 1024)  // That can't possibly be right
				{
					throw new IOException("Buffer size too big: " + sz + " @ ofs " + ofs);
				}
				
				if (sz != 0) {
					break;
				}
			}

			byte[] b = new byte[sz];
			int n = 0;
			while (n < sz)
			{
				int k = in.read(b, n, sz - n);
				if (k < 0)
				{
					throw new EOFException("Unexpected end of stream reading "
							+ n + " of " + sz + " @ ofs " + ofs);
				}
				n += k;
			}

			try
			{
				decode(b, n);
			}
			catch (IOException e)
			{
				System.out.println("Decode exception @ ofs " + ofs + ": " + e);
				// The frame that failed to decode is heard as one frame of silence.
				Arrays.fill(outputData, (byte) 0);
				outputSize = outputData.length;
			}

			// ofs counts encoded bytes consumed, including the size byte, and is used only in
			// error messages.
			ofs += n + 1;

			readOfs = 0;
		}

		return outputData[readOfs++] & 0xFF;
	}

	/**
	 * After close, outputData is null so read() throws; the source stream is not closed here.
	 */
	public void close()
	{
		speex = null;
		decodedData = null;
		outputData = null;
	}

}
