/*
 * Keeps one shared SpeexCodec per process, created lazily and opened at 16000 Hz on first use. It
 * prefers NativeSpeexCodec and falls back to PureSpeexCodec when constructing the native one
 * throws anything, Errors included; supportsNative also creates the instance if needed.
 */
package com.beltelor.speex;

import com.beltelor.util.LogUtils;

public class SpeexCodecUtils {
    static SpeexCodec instance;

    public static synchronized SpeexCodec getInstance() {
        if (instance == null) {
            instance = newInstance();
            instance.open(16000);
        }
        return instance;
    }

    private static SpeexCodec newInstance() {
        try {
            return new NativeSpeexCodec();
        } catch (Throwable t) {
            LogUtils.i("Native speech codec not available; falling back to pure");
            LogUtils.actionLog("Sam-codec-pure");
            return new PureSpeexCodec();
        }
    }

    public static boolean supportsNative() {
        return getInstance() instanceof NativeSpeexCodec;
    }
}
