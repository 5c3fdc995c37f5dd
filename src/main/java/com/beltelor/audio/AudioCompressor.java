/*
 * Levels 16-bit samples in place against a decaying peak of their running average, then packs
 * samples into big-endian bytes.
 */
package com.beltelor.audio;

public class AudioCompressor {

	int gain = 10000;

	int look = 32;
	
	int target = 768;

	int decay = 3;
	
	int limit = 25000;

	/**
	 * compress sound buffer
	 * 
	 * @param cShortInArray
	 *            raw sound buffer
	 * @param iSize
	 *            number of samples to compress
	 */

	public void compress(short[] cShortInArray, int iSize) {
		int sum = 0;
		
		// Needs at least look samples in the buffer, even when iSize is smaller.
		for (int i = 0; i < look; i++)
			sum += Math.abs(cShortInArray[i]);
		
		int m = 0;
		
		for (int i = 0, xi; i < iSize; i++) {
			
			xi = (look > 0) ? (sum / look) : cShortInArray[i]; 
			
			if (xi > limit) 
				limit = xi;
			else {
				limit -= decay;
				if (limit < target) limit = target;
			}
			
			// At the floor limit of 768, a sample of 100 becomes 100*10000/768 = 1302.
			xi = (cShortInArray[i] * gain) / limit;
			if (look > 0 && i + look < iSize)
				sum += Math.abs(cShortInArray[look + i]) - Math.abs(cShortInArray[i]);
			if (xi > 32767)
				xi = 32767;
			else if (xi < -32767)
				xi = -32767;	
			cShortInArray[i] = (short) xi;
			m = Math.max(m, Math.abs(cShortInArray[i]));
		}

	}
	
	public static void convert(short[] in, byte[] out, int read) {
		int j = 0;
		for (int i = 0; i < read; i++) {

			// High byte first, so out must hold 2*read bytes.
			out[j++] = (byte) (in[i] >> 8);
			out[j++] = (byte) (in[i]);
		}
	}

}
