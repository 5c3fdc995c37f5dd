/*
 * Writes the audio stored for a message as a PCM WAV file. exportWavFile opens the message's
 * encoded file through the context's database persister and passes it to decodeStreamToFile. That
 * method writes 44 zero bytes, copies the decoded PCM after them while counting bytes, and closes
 * both streams. It then reopens the file and overwrites the zero bytes with a RIFF header built
 * from that count, describing 16-bit mono audio at the rate taken from the content type.
 */
package com.beltelor.audio;

import com.beltelor.model.Audio;
import com.beltelor.net.BeltelorContext;
import com.beltelor.util.LogUtils;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;

/**
 * Exports a wav file of audio associated with a specific message.
 * 
 */
public class WaveFileExporter {

	private BeltelorContext context;

	public WaveFileExporter(BeltelorContext context) {
		super();
		this.context = context;
	}

	/**
	 * Exports a wav file of audio associated with a specific message
	 * 
	 * @param a
	 *            the message
	 * @param file
	 *            the file to export to
	 */
	public void exportWavFile(Audio a, File file) throws IOException
	{
		String messageID = a.getMessageID();
		String contentType = a.getContentType();

		decodeStreamToFile(new FileInputStream(context.getDatabasePersister().getEncodedAudioFile(
				messageID)), contentType, file);
	}

	/**
	 * Decodes the audio in the encoded speex stream into a file
	 */
	private void decodeStreamToFile(InputStream stream, String contentType,
			File targetFile) throws FileNotFoundException, IOException {
		int bytesRead;
		InputStream in = new SpeexRawDecodingInputStream(stream);
		OutputStream out = new BufferedOutputStream(new FileOutputStream(targetFile));
		int totalBytes = 0;
		try {
			// The data length is only known after decoding, so space is reserved now and filled by
			// writeFileHeader once the copy ends.
			out.write(new byte[wavHeaderLength]);	// blank header

			byte[] line = new byte[5120];

			do {
				bytesRead = in.read(line);
				if (bytesRead < 0) {
					break;
				}
				out.write(line, 0, bytesRead);
				totalBytes += bytesRead;
			} while (true);
		} finally {
			// out must be closed, which flushes its buffer, before the RandomAccessFile reopens
			// the file to write the header.
			out.close();
			stream.close();
		}

		RandomAccessFile r = new RandomAccessFile(targetFile, "rw");
		r.seek(0);
		writeFileHeader(r, Audio.getSampleRateFromContentType(contentType),
				(short) 16, (short) 1, totalBytes);
		r.close();

		if (LogUtils.canDebug())
		{
			LogUtils.d(targetFile.getAbsolutePath() + ": "
					+ targetFile.length() + " bytes");
		}
	}

	static final int wavHeaderLength = 44;

	/**
	 * Writes header for RIFF wav file
	 */
	private void writeFileHeader(RandomAccessFile file, int sampleRate,
			short sampleSizeInBits, short channels, int audioLengthBytes)
			throws IOException {
		// For example, 1 channel, 16 bits and 8000 Hz give 16000 bytes per second and a block
		// align of 2.
		int byteRate = channels * sampleSizeInBits * sampleRate / 8;
		short blockAlign = (short) (channels * (sampleSizeInBits / 8));	// 2

		file.writeBytes("RIFF");
		// The RIFF size counts everything after the first 8 bytes, which is the audio bytes plus
		// 36.
		file.writeInt(big2little(audioLengthBytes + wavHeaderLength - 8));
		file.writeBytes("WAVE");
		file.writeBytes("fmt ");
		file.writeInt(big2little(16));				// fmt chunk size

		file.writeShort(big2littleShort((short) 1));								// format code, 1 = PCM, 2 = MS ADPCM
		file.writeShort(big2littleShort(channels));
		file.writeInt(big2little(sampleRate));
		file.writeInt(big2little(byteRate));
		file.writeShort(big2littleShort(blockAlign));	
		file.writeShort(big2littleShort(sampleSizeInBits));
		file.writeBytes("data");
		file.writeInt(big2little(audioLengthBytes));
	}

	/**
	 * RandomAccessFile writes big-endian, so swapping the bytes first makes the file hold the
	 * little-endian values WAV uses; 16 becomes 0x10000000 and is written as 10 00 00 00.
	 */
	protected int big2little(int i) {
		return ( ((i&0xFF)<<24)|((i&0xFF00)<<8)|((i&0xFF0000)>>8)| ((i&0xFF000000)>>>24) );
	}

	protected short big2littleShort(short s) {
		return (short) ( ((s&0xFF)<<8)| ((s&0xFF00)>>>8) );
	}
}
