/*
 * Encodes big-endian 16-bit samples into the length-prefixed frame format that
 * SpeexRawDecodingInputStream reads. Each time the buffered frame runs out, encodeFrame reads
 * frameSize samples and encodes them into outBuffer after a one-byte length. read() then returns
 * those bytes one at a time. At the end of input a single zero byte is returned, matching the zero
 * marker the decoder expects, and later calls return -1.
 */
package com.beltelor.audio;

import com.beltelor.speex.SpeexCodec;
import com.beltelor.speex.SpeexCodecUtils;
import com.beltelor.util.LogUtils;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Encodes an InputStream of PCM LINEAR_16 data, returning another InputStream 
 * of raw speex frames.
 */
public class SpeexRawEncodingInputStream extends InputStream
{
	public static final int UNKNOWN = -1;
	public static final int DEFAULT_BUFFER_SIZE = 160 * 16;
	public static final int DEFAULT_QUALITY = 3;
	public static final int DEFAULT_CHANNELS = 1;
	public static final int DEFAULT_SAMPLERATE = 8000;

	private InputStream in;

	private SpeexCodec speex;
	private int frameSize;

	private byte[] outBuffer;
	private int outBufferPos, outBufferLen;

	public SpeexRawEncodingInputStream(InputStream in, int sampleRate)
	{
		this.in = in;

		speex = SpeexCodecUtils.getInstance();

		// frameSize is the per-frame sample count returned by open, and it sets how many shorts
		// encodeFrame reads for each frame.
		frameSize = speex.open(16000);

		speex.setParameters(sampleRate, 5, DEFAULT_QUALITY);

		LogUtils.d("Opened " + speex + " with frame size " + frameSize);

		outBuffer = new byte[255];
		outBufferPos = 0;
		outBufferLen = 0;
	}

	/**
	 * InputStream.close does nothing, so neither the source stream nor the codec is released here.
	 */
	public void close()
	{
		try
		{
			super.close();
		}
		catch (IOException e)
		{
			LogUtils.w("Error closing", e);
		}
	}

	public int read() throws IOException
	{
		if (outBuffer == null)
		{
			return -1;
		}

		if (outBufferPos == outBufferLen)
		{
			// End of frame, encode next data frame
			if (!encodeFrame())
			{
				// End of stream
				outBuffer = null;
				return 0;
			}
			outBufferPos = 0;
		}

		return outBuffer[outBufferPos++] & 0xFF;
	}

	private boolean encodeFrame() throws IOException
	{
		short[] samples = new short[frameSize];

		try
		{
			DataInputStream din = new DataInputStream(in);

			for (int i = 0; i < frameSize; ++i) {
				// readShort reads big-endian byte pairs; a partial frame at the end throws
				// EOFException and its samples are dropped.
				samples[i] = din.readShort();
			}

			int frameLen = speex.encode(samples, 0, outBuffer, 1);
			// Byte 0 holds the encoded length, so outBufferLen covers the length byte plus the
			// frame, and the 255-byte buffer leaves room for up to 254 frame bytes.
			outBuffer[0] = (byte) frameLen;
			outBufferLen = frameLen + 1;
			return true;
		}
		catch (EOFException e)
		{
			LogUtils.d("encodeFrame(): EOF");
			return false;
		}
	}

}
