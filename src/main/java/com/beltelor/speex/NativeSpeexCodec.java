package com.beltelor.speex;

/**
 * The JNI binding of the native Speex library "speex_jni", which can also change the voice
 * (setTweakParams). The library is not part of this project: without it the constructor fails and
 * SpeexCodecUtils falls back to PureSpeexCodec.
 */
public class NativeSpeexCodec implements SpeexCodec {
    static {
        // Runs on the first use of the class. A missing library throws UnsatisfiedLinkError here,
        // and every later use throws NoClassDefFoundError.
        System.loadLibrary("speex_jni");
    }

    @Override
    public native int open(int sampleRate);

    @Override
    public native int decode(byte[] data, short[] buffer, int len);

    @Override
    public native void setParameters(int sampleRate, int quality, int complexity);

    @Override
    public native int encode(short[] data, int dataOffset, byte[] buffer, int offset);

    @Override
    public native void setTweakParams(int encodeVolume, float speedDelta, float pitchDelta, int decodeVolume);
}
