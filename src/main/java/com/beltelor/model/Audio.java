/*
 * Holds the content type, byte rate and append count of an audio payload, along with an optional
 * message ID and a live stream, and maps them to XML attributes through XStream. The sample rate
 * is not stored; it is parsed from the content type on each request, and only two Speex
 * content-type prefixes are understood.
 */
package com.beltelor.model;

import com.beltelor.audio.RewindableInputStream;
import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.annotations.XStreamAsAttribute;
import com.thoughtworks.xstream.annotations.XStreamOmitField;

import java.io.Serializable;

public class Audio implements Serializable {
	
	private static final long serialVersionUID = -3891154181783138187L;
	
	@XStreamAsAttribute
	private String contentType;
	@XStreamAsAttribute
	private int bytesPerSec;
	@XStreamAsAttribute
	private int numAppends;
	@XStreamOmitField
	private String messageID;
	
	/**
	 * Transient and omitted from XML, so the stream exists only in memory and is absent after Java
	 * or XStream deserialization.
	 */
	@XStreamOmitField
	public transient RewindableInputStream audioStream;
	
    public static final int AUDIO_CHUNK_SIZE = 2048;

	Audio() {
	}
	
	public Audio(String contentType, int bytesPerSec) {
		if (contentType == null) {
			throw new IllegalArgumentException();
		}
		this.contentType = contentType;
		this.bytesPerSec = bytesPerSec;
	}
	
	/**
	 * Unlike the other public constructor, this one makes no null check, and bytesPerSec stays 0.
	 */
	public Audio(String messageID, String audioType) {
		this.messageID = messageID;
		this.contentType = audioType;
	}

	public String getContentType() {
		return contentType;
	}

	/**
	 * Registers in code the same attribute and omission mappings that the annotations declare, for
	 * an XStream instance that does not scan annotations.
	 */
	public static void processAnnotations(XStream stream) {
		stream.useAttributeFor(Audio.class, "contentType");
		stream.useAttributeFor(Audio.class, "bytesPerSec");
		stream.useAttributeFor(Audio.class, "numAppends");
		stream.omitField(Audio.class, "messageID");
	}
	
	public static int getSampleRateFromContentType(String contentType) {
		// Drop any parameters following ';'
		int semicolonIndex = contentType.indexOf(';');
		// A semicolon at index 0 is not treated as a separator, so the whole string is matched
		// against the prefixes.
		if (semicolonIndex > 0) {
			contentType = contentType.substring(0 , semicolonIndex);
		}
		if (contentType.startsWith("application/x-speex-f1-nb-")) {
			// Both prefixes are 26 characters long, so the remainder is the rate:
			// "application/x-speex-f1-nb-8000; q=1" is cut to "...-nb-8000" and returns 8000. A
			// non-numeric remainder throws NumberFormatException.
			return Integer.parseInt(contentType.substring(26));
		}
		if (contentType.startsWith("application/x-speex-f1-wb-")) {
			return Integer.parseInt(contentType.substring(26));
		}
		throw new IllegalArgumentException("Content type not recognized: " + contentType);
	}
	
	public String getMessageID() {
		return messageID;
	}
	
	public int getSampleRate() {
		return getSampleRateFromContentType(getContentType());
	}
	
}
