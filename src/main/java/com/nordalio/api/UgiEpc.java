/*
 * Wraps an EPC as an immutable value with content-based equality and hashing, copying the array in
 * the byte constructor and on every read through toBytes. Tag URI conversion and the detection of
 * unprogrammed or NordaLio EPCs are delegated to Jni, which always receives a fresh copy.
 */
package com.nordalio.api;

import java.util.Arrays;

public class UgiEpc
{
	public final static int UGI_MIN_EPC_LENGTH = 8;
	public static final int MAX_EPC_LENGTH = 27;
	
	private final byte[] _rawEpc;
	
	
	/**
	 * @param rawEpc raw EPC bytes; must not be null and may hold at most
	 * MAX_EPC_LENGTH bytes. The array is copied.
	 */
	public UgiEpc(byte[] rawEpc)
	{
		// A zero-length array passes; null or an array longer than 27 bytes throws.
		if(rawEpc == null || rawEpc.length > MAX_EPC_LENGTH)
		{
			throw new IllegalArgumentException(String.format(
				"Must pass in a byte array with <= %d bytes.", MAX_EPC_LENGTH));
		}
		
		_rawEpc = Util.copyByteArray(rawEpc);
	}
	
	
	public UgiEpc(String epcString)
	{
		// Unlike the byte constructor, no length limit is checked here.
		_rawEpc = Util.stringToByteArray(epcString);
	}
	
	
	public UgiEpc()
	{
		// Routed through the byte constructor, so the length check also applies to the generated
		// EPC.
		this(Jni.UtilGetNewNordaLioEpc());
	}
	
	
	boolean isNordaLioEpc()
	{
		return Jni.UtilIsNordaLioEpc(toBytes());
	}
	
	
	@Override public int hashCode()
	{
		return Arrays.hashCode(_rawEpc);
	}
	
	
	@Override public boolean equals(Object obj)
	{
		return obj instanceof UgiEpc && Arrays.equals(_rawEpc, ((UgiEpc)obj)._rawEpc);
	}
	
	
	@Override public String toString()
	{
		return Util.byteArrayToString(toBytes());
	}
	
	
	public byte[] toBytes()
	{
		return Util.copyByteArray(_rawEpc);
	}
	
	public String toTagURI()
	{
		return Jni.UtilEpcToTagUri(toBytes());
	}
	
	public String getManufacturerNameIfUnprogrammed()
	{
		return Jni.UtilEpcGetManufacturerNameIfUnprogrammed(toBytes());
	}
	
	public boolean isUnprogrammedEpc()
	{
		return (getManufacturerNameIfUnprogrammed() != null);
	}
}
