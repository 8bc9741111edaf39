/*
 * Holds the description of one firmware update and derives its version numbers, compatibility
 * version and release date from the name and compatibility string via
 * Jni.FirmwareCheckCompatibility. That call returns an Object array whose element 0 indexes
 * Ugi.CompatibilityValues.TABLE and whose elements 2 to 8 hold the version parts and a date
 * string. All fields are final except compatibilityValue, which updateCompatibility recomputes
 * against the connected reader's serial number.
 */
package com.nordalio.api;

import android.util.Log;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class UgiFirmwareUpdateInfo
{
	public String getName() { return name; }
	public int getProtocol() { return protocol; }
	public String getNotes() { return notes; }
	public Ugi.CompatibilityValues getCompatibilityValue() { return compatibilityValue; }
	public int getSoftwareVersionMajor() { return softwareVersionMajor; }
	public int getSoftwareVersionMinor() { return softwareVersionMinor; }
	public int getSoftwareVersionBuild() { return softwareVersionBuild; }
	public int getCompatibilityMajor()   { return compatibilityMajor;   }
	public int getCompatibilityMinor()   { return compatibilityMinor;   }
	public int getCompatibilityBuild()   { return compatibilityBuild;   }
	public Date getSofwareVersionDate() { return softwareVersionDate; }

	
	private final Ugi ugi;
	private final String name;
	private final int protocol;
	private final String compatibilityString;
	private final String notes;
	private final Collection<Integer> readerSerialNumbers;
	private final int softwareVersionMajor;
	private final int softwareVersionMinor;
	private final int softwareVersionBuild;
	private final int compatibilityMajor;
	private final int compatibilityMinor;
	private final int compatibilityBuild;
	private final Date softwareVersionDate;
	/**
	 * The only mutable field; written only by updateCompatibility, at the end of the constructor
	 * and on later calls.
	 */
	private Ugi.CompatibilityValues compatibilityValue;
	
	
	UgiFirmwareUpdateInfo(
		Ugi ugi,
		String name,
		int protocol,
		String compatibility,
		String notes,
		Collection<Integer> readerSerialNumbers)
	{
		this.ugi = ugi;
		this.name = name;
		this.protocol = protocol;
		this.compatibilityString = compatibility;
		this.notes = notes;
		this.readerSerialNumbers = readerSerialNumbers;
		
		final Object[] result = Jni.FirmwareCheckCompatibility(name, compatibility);
		// This local value only decides whether the version fields are parsed; the field itself is
		// set by updateCompatibility below, which runs the Jni check again.
		final Ugi.CompatibilityValues compatibilityValue = Ugi.CompatibilityValues.TABLE[(Integer)result[0]];
		
		// An INVALID result zeroes every version number and leaves the date null.
		if(compatibilityValue == Ugi.CompatibilityValues.INVALID)
		{
			softwareVersionMajor = 0;
			softwareVersionMinor = 0;
			softwareVersionBuild = 0;
			compatibilityMajor   = 0;
			compatibilityMinor   = 0;
			compatibilityBuild   = 0;
			softwareVersionDate  = null;
		}
		else
		{
			// Elements 2 to 8 are read by position; element 1 is not used here.
			softwareVersionMajor = (Integer)result[2];
			softwareVersionMinor = (Integer)result[3];
			softwareVersionBuild = (Integer)result[4];
			compatibilityMajor   = (Integer)result[5];
			compatibilityMinor   = (Integer)result[6];
			compatibilityBuild   = (Integer)result[7];
			final String dateString = (String)result[8];
			
			Date parsedDate;
			try
			{
	            SimpleDateFormat df = new SimpleDateFormat("MM-dd-yyyy", Locale.US); 
	            // The date is two-digit month, two-digit day, four-digit year, read as midnight in
	            // the Denver time zone.
	            df.setTimeZone(TimeZone.getTimeZone("America/Denver")); 
				parsedDate = df.parse(dateString);
			}
			catch (ParseException ex)
			{
				Log.e("DEBUG", "Can't parse firmware update date: " + dateString, ex);
				// An unparseable date falls back to the current time instead of failing
				// construction.
				parsedDate = new Date();
			}
			softwareVersionDate = parsedDate;
		}

		updateCompatibility();
	}

	
	void updateCompatibility()
	{
		// A null serial list makes the update apply to any reader; otherwise the reader's serial
		// must be in the list, or the result is INCOMPATIBLE without asking Jni.
		if(readerSerialNumbers == null || readerSerialNumbers.contains(ugi.getReaderSerialNumber()))
		{
			int compatibilityIndex = (Integer)Jni.FirmwareCheckCompatibility(name, compatibilityString)[0];
			compatibilityValue = Ugi.CompatibilityValues.TABLE[compatibilityIndex];
		}
		else
		{
			compatibilityValue = Ugi.CompatibilityValues.INCOMPATIBLE;
		}
	}	
	
	
	@Override public String toString()
	{
		return "UgiFirmwareUpdateInfo: " + name + ", " + protocol + ", " + notes +
			", comnpatibility " + compatibilityString;
	}
}
