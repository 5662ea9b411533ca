package com.zenvador.format;

/**
 * High level object describing the header of a CHM file.
 */
public class ChmHeader {

	public static final byte[] signature = "ITSF".getBytes();

	public int version;

	public int headerLength;

	public int revision;

	public int timestamp;

	/** Windows codepage used for encoding.  Use {@link #getEncoding} instead. **/
	public int codePage;

	public byte[] guid1;
	public byte[] guid2;
	
	public long sectionOffset;
	public long directoryOffset;
	public long directoryLength;

	public long sectionLength;

	/** Only read when the header is longer than the fields before it **/
	public long dataOffset;
	
	/* Construct a CHM header from a binary source. */
	public ChmHeader(ByteSource source) {
		// Fields are read in the fixed file order. Reordering these lines would shift every value.
		Signatures.verify(signature, source.readBytes(signature.length));
		this.version = source.readUInt32LE();
		this.headerLength = source.readUInt32LE();
		this.revision = source.readUInt32LE();
		this.timestamp = source.readUInt32LE();
		this.codePage = source.readUInt32LE();
		this.guid1 = source.readBytes(16);
		this.guid2 = source.readBytes(16);
		this.sectionOffset = source.readUInt64();
		this.sectionLength = source.readUInt64();
		this.directoryOffset = source.readUInt64();
		this.directoryLength = source.readUInt64();
		// Compares against the raw position, so this assumes the header starts at raw offset 0.
		// Shorter headers leave dataOffset at 0.
		if(headerLength > source.rawPosition())
			this.dataOffset = source.readUInt64();
	}
	
	/**
	 * Maps codePage to a charset name for String decoding. Any value not listed falls back to
	 * CP1252.
	 */
	public String getEncoding() {
		switch(codePage) {
		// Default to CP1252 for unrecognized codepages
		default: return "CP1252";
		case 0x0411: return "Shift-JIS";
		case 0x0804: return "GB2312";
		case 0x0404: return "Big5";
		case 0x0c04: return "Big5";
		case 0x0412: return "eucKR";
		case 0x0401: return "CP1256";
		case 0x040d: return "CP1255";
		case 0x0408: return "CP1253";
		case 0x041f: return "CP1254";
		case 0x0405: return "CP1250";
		case 0x0419: return "CP1251";
		}
	}
	
}
