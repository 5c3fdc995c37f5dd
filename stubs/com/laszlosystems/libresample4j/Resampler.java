package com.laszlosystems.libresample4j;

/**
 * Stand-in for libresample4j, which no registry serves: a small streaming sample-rate converter by
 * linear interpolation. Each call converts one batch by the given factor (output rate over input
 * rate); the position between samples carries over to the next batch, so batches join smoothly.
 */
public class Resampler {
    public static class Result {
        public final int inputSamplesConsumed;
        public final int outputSamplesGenerated;

        Result(int inputSamplesConsumed, int outputSamplesGenerated) {
            this.inputSamplesConsumed = inputSamplesConsumed;
            this.outputSamplesGenerated = outputSamplesGenerated;
        }
    }

    private final double minFactor;
    private final double maxFactor;
    /** Position of the next output sample, counted in input samples from the current batch's start. */
    private double position;
    /** The last sample of the previous batch, at position -1. */
    private float previous;

    /**
     * highQuality is unused here.
     */
    public Resampler(boolean highQuality, double minFactor, double maxFactor) {
        this.minFactor = minFactor;
        this.maxFactor = maxFactor;
    }

    public Result process(double factor, float[] inBuffer, int inBufferOffset, int inBufferLen,
            boolean lastBatch, float[] outBuffer, int outBufferOffset, int outBufferLen) {
        if (factor < minFactor || factor > maxFactor) {
            throw new IllegalArgumentException("factor " + factor + " not in " + minFactor + ".." + maxFactor);
        }
        // The sample after the batch is not known yet, so interpolation stops before it unless
        // this is the last batch, where the final sample is held.
        int limit = lastBatch ? inBufferLen : inBufferLen - 1;
        int generated = 0;
        while (generated < outBufferLen && position < limit) {
            int i = (int) Math.floor(position);
            double frac = position - i;
            float a = i < 0 ? previous : inBuffer[inBufferOffset + i];
            float b = i + 1 < inBufferLen ? inBuffer[inBufferOffset + i + 1] : a;
            outBuffer[outBufferOffset + generated++] = (float) (a + (b - a) * frac);
            position += 1.0 / factor;
        }
        if (inBufferLen > 0) {
            previous = inBuffer[inBufferOffset + inBufferLen - 1];
        }
        position -= inBufferLen;
        // The whole batch counts as consumed even if the output filled first; the library counts
        // only what it read.
        return new Result(inBufferLen, generated);
    }
}
