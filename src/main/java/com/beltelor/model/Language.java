/*
 * Represents a language as a required two-letter code plus an optional two-letter region. All
 * three public constructors validate and normalize through init, which also stores the JVM's
 * display name for the language. toString yields "code" or "code_REGION", and equals and compareTo
 * both compare that string form. processAnnotations maps the three fields to XML attributes for
 * XStream.
 */
package com.beltelor.model;

import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.annotations.XStreamAsAttribute;

import java.util.Locale;
import java.util.StringTokenizer;

public class Language implements Comparable<Language>
{
	public static final Language ENGLISH = new Language("en");
	
	@XStreamAsAttribute
	private String code;
	@XStreamAsAttribute
	private String region;
	@XStreamAsAttribute
	private String display;
	
	Language()
	{
		// for xstream
	}
	
	public Language(Locale locale)
	{
		init(locale.getLanguage(), locale.getCountry());
	}
	
	public Language(String code, String region)
	{
		init(code, region);
	}
	
	/**
	 * Empty strings count as missing. The code must be exactly 2 characters, and the region must
	 * be absent or 2 characters. The code is lowercased and the region uppercased, so ("EN", "us")
	 * is stored as "en" and "US".
	 */
	private void init(String code, String region)
	{
		if ("".equals(code))
		{
			code = null;
		}
		if ("".equals(region))
		{
			region = null;
		}
		
		if (code == null || code.length() != 2)
		{
			throw new IllegalArgumentException("Language code must be 2 characters");
		}
		
		if (region != null && region.length() != 2)
		{
			throw new IllegalArgumentException("Region code must be 2 characters");
		}
		
		this.code = code.toLowerCase().intern();
		this.region = region != null ? region.toUpperCase().intern() : null;

		this.display = new Locale(code, (region != null ? region : "")).getDisplayLanguage();
	}
	
	/**
	 * Splits on underscores, so "en" has no region and "en_US" gives en and US; any tokens after
	 * the second are ignored. An empty string has zero tokens, so the else branch runs and
	 * nextToken throws NoSuchElementException.
	 */
	public Language(String combined)
	{
		if (combined == null)
		{
			throw new IllegalArgumentException("No language supplied");
		}
		
		StringTokenizer st = new StringTokenizer(combined, "_");
		
		if (st.countTokens() == 1)
		{
			init(st.nextToken(), null);
		}
		else
		{
			init(st.nextToken(), st.nextToken());
		}
	}
	
	public String toString()
	{
		return (region != null) ? (code + "_" + region) : code;
	}
	
	/**
	 * Only the codes are compared, so en_US and en_GB are dialects of each other and of plain en.
	 */
	public boolean isDialectOf(Language other)
	{
		return code.equals(other.code);
	}

	public String getCode() 
	{
		return code;
	}

	public String getRegion() 
	{
		return region;
	}
	
	/**
	 * Any object whose toString matches counts as equal, not only another Language.
	 */
	public boolean equals(Object other)
	{
		return (other != null) && other.toString().equals(toString());
	}
	
	public Locale toLocale()
	{
		if (region == null)
		{
			// A language with no region
			return new Locale(code);
		}
		
		return new Locale(code, region);
	}

	public String getDisplayLanguage() 
	{
		return display;
	}

	/**
	 * Given a pair of languages, return a key that identifies the pair.
	 * @param target
	 * @param recipient
	 * @return the key built from both language codes
	 */
	public static String getLanguagePair(Language target, Language recipient)
	{
		// Regions are dropped, so fr_CA as target and de as recipient give "fr!de.".
		return target.getCode() + "!" + recipient.getCode() + ".";
	}
	
	public int compareTo(Language other)
	{
		// A null argument compares as equal (0) rather than throwing.
		return (other == null) ? 0 : toString().compareTo(other.toString());
	}
	
	public int hashCode()
	{
		return code.hashCode() ^ (region != null ? region.hashCode() : 0);
	}

	public static void processAnnotations(XStream xstream)
	{
		xstream.alias("language", Language.class);

		xstream.useAttributeFor(Language.class, "code");
		xstream.useAttributeFor(Language.class, "region");
		xstream.useAttributeFor(Language.class, "display");
	}
}
