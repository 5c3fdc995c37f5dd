package com.beltelor.speex;

/**
 * A Speex wideband codec working one frame at a time.
 */
public interface SpeexCodec {
    int open(int sampleRate);

    int decode(byte[] data, short[] buffer, int len);

    void setParameters(int sampleRate, int quality, int complexity);

    /**
     * Encodes one frame of samples from data at dataOffset into buffer at offset.
     */
    int encode(short[] data, int dataOffset, byte[] buffer, int offset);

    void setTweakParams(int encodeVolume, float speedDelta, float pitchDelta, int decodeVolume);
}
