package com.zenvador.format;

/**
 * Directory header marked "ITSP". The fields are read in file order, all as 32-bit little-endian
 * values except the 16-byte guid, so their order must not change.
 */
public class ChmDirectoryHeader {

	public static final byte[] signature = "ITSP".getBytes();
	
	public int version;
	public int headerLength;
	public int unknown1;
	public int chunkSize;
	public int quickrefDensity;
	public int indexDepth;
	public int rootIndex;
	public int firstListChunk;
	public int lastListChunk;
	public int unknown2;
	public int chunkCount;
	public int lcid;
	public byte[] guid;
	public int headerLength2;
	public int reserved1;
	public int reserved2;
	public int reserved3;
	
	/**
	 * Raw position of the source right after the header was read.
	 * This is not a real field decoded from the header. 
	 */
	public long headerEnd;
	
	public ChmDirectoryHeader(ByteSource source) {
		Signatures.verify(signature, source.readBytes(signature.length));
		version = source.readUInt32LE();
		headerLength = source.readUInt32LE();
		unknown1 = source.readUInt32LE();
		chunkSize = source.readUInt32LE();
		quickrefDensity = source.readUInt32LE();
		indexDepth = source.readUInt32LE();
		rootIndex = source.readUInt32LE();
		firstListChunk = source.readUInt32LE();
		lastListChunk = source.readUInt32LE();
		unknown2 = source.readUInt32LE();
		chunkCount = source.readUInt32LE();
		lcid = source.readUInt32LE();
		guid = source.readBytes(16);
		headerLength2 = source.readUInt32LE();
		reserved1 = source.readUInt32LE();
		reserved2 = source.readUInt32LE();
		reserved3 = source.readUInt32LE();
		
		// Taken after the last field. headerLength is not used to skip any trailing header bytes.
		headerEnd = source.rawPosition();
	}

	/** Get the right chunk number to start reading files from.
	 * If there is no root chunk (-1), the first list chunk
	 * is used in its place. */
	public int getRootChunk() {
		if(rootIndex != -1) return rootIndex;
		return firstListChunk;
	}
	
}
