package com.beltelor.audio;

import com.beltelor.util.LogUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Stream that makes buffered data available from the beginning. Data can be
 * sourced simultaneously to other stream readers.
 */
public class RewindableInputStream extends InputStream implements Serializable
{
	public static final long AUDIO_STREAM_TIMEOUT = 30000;
	private static final long serialVersionUID = -3300029079698462349L;
	private InputStream in;
	private List<byte[]> buffers;
	private int length;
	private boolean eof;

	public RewindableInputStream(InputStream in)
	{
		this.in = in;
		buffers = new ArrayList<byte[]>();
	}
	
	public RewindableInputStream(byte data[])
	{
		this((InputStream)null);
		buffers.add(data);
		length += data.length;
		eof = true;
	}

	public RewindableInputStream()
	{
		this((InputStream) null);
	}

	public synchronized int length()
	{
		return length;
	}

	/**
	 * Reads from the source
	 */
	@Override
	public int read() throws IOException
	{
		// Copies the field so the null check and the lock use the same object even if close()
		// clears this.in meanwhile.
		InputStream in = this.in;
		if (in == null)
		{
			return -1;
		}

		int data;

		synchronized (in)
		{
			data = in.read();

			if (data < 0)
			{
				eof = true;
				return -1;  // EOF
			}
		}

		// A byte read after close() set eof is dropped and -1 returned, so nothing is buffered
		// once the stream is marked finished.
		synchronized (this)
		{
			if (eof)
			{
				return -1;
			}

			// Each single-byte read becomes its own one-element buffer, so byte-at-a-time reading
			// grows the list by one entry per byte.
			byte[] b =
			{ (byte) (data & 0xFF) };
			buffers.add(b);
			++length;
			notifyAll();
		}

		return data;
	}

	/**
	 * Reads from the source
	 */
	@Override
	public int read(byte[] buf, int ofs, int len) throws IOException
	{
		InputStream in = this.in;
		if (in == null)
		{
			return -1;
		}

		int bytesRead;

		synchronized (in)
		{
			bytesRead = in.read(buf, ofs, len);

			// Returning 0 without touching the buffer list keeps empty arrays out of it; readers
			// rely on every buffer being non-empty.
			if (bytesRead < 0)
			{
				eof = true;
				return bytesRead;  // EOF
			}
			else if (bytesRead == 0)
			{
				return 0;
			}
		}

		synchronized (this)
		{
			if (eof)
			{
				return -1;
			}

			byte[] b = new byte[bytesRead];
			System.arraycopy(buf, ofs, b, 0, bytesRead);
			buffers.add(b);
			length += bytesRead;
			notifyAll();
		}

		return bytesRead;
	}

	@Override
	public void close() throws IOException
	{

		synchronized (this)
		{
			eof = true;
			notifyAll();

		}

		InputStream in = this.in;
		if (in != null)
		{
			synchronized (in)
			{
				in.close();
				this.in = null;
			}
		}

	}

	/**
	 * Returns true if the source has reached end of file
	 */
	public boolean isEOF()
	{
		return eof;
	}

	/**
	 * Returns a new independent input stream for reading from this buffer.
	 */
	public synchronized RewoundInputStream newRewoundInputStream()
	{
		return new RewoundInputStream();
	}

	/**
	 * Attempts to reopen this stream by merging another stream. This succeeds 
	 * only if this stream has reached EOF.
	 */
	public synchronized void reopen(RewindableInputStream s) throws IOException
	{
		if (s == null)
		{
			throw new NullPointerException();
		}

		if (!eof)
		{
			throw new IllegalArgumentException("Cannot reopen, not EOF");
		}
		
		// The other stream's buffer arrays are appended, not copied, and its source is taken over,
		// so both objects then share the same arrays.
		buffers.addAll(s.buffers);
		this.in = s.in;
		this.eof = false;
		length += s.length;
	}
	
	/**
	 * Writes to the sink
	 */
	public void write(byte[] buf, int ofs, int len)
	{
		// Skipping len 0 keeps empty arrays out of the list; a reader would take an empty buffer
		// and then index past its end.
		if (len == 0)
		{
			return;
		}

		byte[] b = new byte[len];
		System.arraycopy(buf, ofs, b, 0, len);

		synchronized (this)
		{
			buffers.add(b);
			this.length += len;
			notifyAll();
		}
	}
	
	/**
	 * Converts to byte array
	 */
	public synchronized byte[] toByteArray() throws IOException
	{
		// Holds the lock, so a concurrent write waits until the copy is done.
		byte[] b = new byte[length];
		
		int l = 0;
		
		for (byte[] a : buffers)
		{
			System.arraycopy(a, 0, b, l, a.length);
			l += a.length;
		}
		
		return b;
	}

	/**
	 * An input stream for reading from a RewindableInputStream. Can be thought 
	 * of as a new, independent stream reader starting from the beginning.
	 */
	public class RewoundInputStream extends InputStream
	{
		private byte[] buf;
		private int bufindex;
		private int bufofs;

		/**
		 * Non-blocking by default: a reader that catches up with the writer reports EOF at once
		 * instead of waiting.
		 */
		private boolean blocking = false;

		public RewoundInputStream()
		{
			rewind();
		}

		public void rewind()
		{
			bufindex = 0;
			bufofs = 0;
		}

		// returns true if more data is available, false if EOF is reached
		private boolean waitForBuffer() throws IOException
		{
			for (;;)
			{
				if (buf != null)
				{
					return true;
				}

				synchronized (RewindableInputStream.this)
				{
					if (bufindex < buffers.size())
					{
						// Once taken, a buffer stays in buf until fully consumed; bufindex
						// therefore counts buffers handed out, not the one being read.
						buf = buffers.get(bufindex++);
						return true;
					}

					if (eof)
					{
						return false;
					}

					if (!blocking)
					{
						return false;
					}

					try
					{
						long t0 = System.currentTimeMillis();
						// The wait is woken by notifyAll from read, write or close; the loop then
						// rechecks the list and eof.
						RewindableInputStream.this.wait(AUDIO_STREAM_TIMEOUT);
						long dt = System.currentTimeMillis() - t0;
						// Timeout is inferred from elapsed time; a wake within 100 ms of the 30000
						// ms limit, after 29900 ms or more, also counts as a timeout.
						if (dt >= AUDIO_STREAM_TIMEOUT - 100)
						{
							LogUtils.actionLog("Sam-err-streamtimeout");
							throw new IOException(
									"Timed out waiting for open input stream");
						}
					}
					catch (InterruptedException e)
					{
						throw new IOException(e.toString());
					}
				}
			}
		}

		@Override
		public long skip(long n) throws IOException
		{
			long skipped = 0L;

			while (n > 0)
			{
				if (!waitForBuffer())
				{
					return skipped;
				}

				int k = (int) Math.min(buf.length - bufofs, n);
				bufofs += k;
				skipped += k;
				n -= k;

				if (bufofs == buf.length)
				{
					bufofs = 0;
					buf = null;
				}
			}
			return skipped;
		}

		@Override
		public int read() throws IOException
		{
			if (!waitForBuffer())
			{
				return -1;
			}

			// Reads the byte before skip(1) advances; skip drops buf when its last byte is
			// consumed so the next call fetches the next buffer.
			final int b = buf[bufofs] & 0xFF;
			skip(1); // advance one position
			return b;
		}

		/**
		 * Sets whether the stream should block and either wait for more data to be 
		 * added to the buffer or reach EOF if required.
		 */
		public void setBlocking(boolean b)
		{
			blocking = b;
		}
		
		@Override
		public String toString()
		{
			return RewindableInputStream.this.getClass() + " "
					+ buffers.size();
		}
	}
}
