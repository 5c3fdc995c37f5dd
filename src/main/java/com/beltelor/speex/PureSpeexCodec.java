/*
 * Encodes and decodes speech frames with the pure-Java org.xiph.speex classes, one frame of 16-bit
 * samples per call. open must run before any other call: it builds the bit buffer, wideband
 * decoder, float output buffer and encoder, and fixes frameSize, which decode and encode both
 * depend on. The synchronized methods share that state, so calls on one instance do not
 * interleave.
 */
package com.beltelor.speex;

import com.beltelor.util.LogUtils;

import java.io.StreamCorruptedException;

import org.xiph.speex.Bits;
import org.xiph.speex.Decoder;
import org.xiph.speex.SbDecoder;
import org.xiph.speex.SpeexEncoder;

public class PureSpeexCodec implements SpeexCodec {

    public static final int DEFAULT_BUFFER_SIZE = 2560;

    public static final int DEFAULT_QUALITY = 3;

    public static final int UNKNOWN = -1;

    /**
     * Set to 1 by open and passed to the encoder again each time setParameters runs.
     */
    private int mode;
    private int frameSize;
    protected Decoder decoder;
    protected Bits bits;
    private SpeexEncoder encoder;
    private float[] decodedData;

    @Override
    public synchronized int open(int sampleRate) {
        // wideband mode
        mode = 1;
        bits = new Bits();
        decoder = new SbDecoder();
        ((SbDecoder) decoder).wbinit();
        // Read after wbinit; decodedData and every decode or encode call work on exactly this many
        // samples.
        decodedData = new float[frameSize = decoder.getFrameSize()];

        encoder = new SpeexEncoder();
        // Must follow the encoder's creation, since setParameters calls encoder.init.
        setParameters(sampleRate, DEFAULT_QUALITY, 1);
        return frameSize;
    }

    @Override
    public synchronized int decode(byte[] data, short[] buffer, int len) {
        try {
            // Resetting bits before each packet keeps leftovers from the previous packet out; only
            // the first len bytes of data are read.
            bits.init();
            bits.read_from(data,0, len);

            decoder.decode(bits, decodedData);
        }
        catch (StreamCorruptedException e) {
            e.printStackTrace();
            // A corrupt packet yields 0 samples and leaves buffer untouched.
            return 0;
        }
        for (int j = 0; j < frameSize; j++) {
            if (decodedData[j] > Short.MAX_VALUE)
                decodedData[j] = Short.MAX_VALUE;
            else {
                if (decodedData[j] < Short.MIN_VALUE)
                    decodedData[j] = Short.MIN_VALUE;
            }
        }
        // Rounds half away from zero after clamping: 2.5 becomes 3, -2.5 becomes -3, and 40000.0
        // is first clamped to 32767.
        for (int i = 0; i < frameSize; i++) {
            if (decodedData[i] > 0)
                buffer[i] = (short) (decodedData[i] + 0.5);
            else
                buffer[i] = (short) (decodedData[i] - 0.5);
        }

        return frameSize;
    }

    @Override
    public synchronized void setParameters(int sampleRate, int quality, int complexity) {
        encoder.init(mode, quality, sampleRate, 1);
    }

    @Override
    public synchronized int encode(short[] data, int dataOffset, byte[] buffer, int offset) {
        // Encode the audio

        encoder.processData(data, dataOffset, frameSize);
        // Reads exactly frameSize samples from dataOffset, so data must hold that many; returns
        // the number of encoded bytes written at offset.
        return encoder.getProcessedData(buffer, offset);
    }

    @Override
    public void setTweakParams(int encodeVolume, float speedDelta, float pitchDelta, int decodeVolume) {
        LogUtils.w("Not supported");
    }

}
