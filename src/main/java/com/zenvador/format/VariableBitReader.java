package com.zenvador.format;

/**
 * Bits come from single bytes, most significant bit first.
 */
public class VariableBitReader {

	public ByteSource input;

	private int bitBuffer;

	public VariableBitReader(ByteSource input) {
		this.input = input;
	}

	private int bitMask = 1;

	public boolean readBit() {
		if(bitMask == 1) {
			bitMask = 128;
			// The byte is sign-extended, but only bits 0x80 to 0x01 are ever tested.
			bitBuffer = input.readByte();
		} else {
			bitMask = bitMask >> 1;
		}

		boolean isSet = (bitBuffer & bitMask) != 0;
		return isSet;
	}

	public int readBits(int bitCount) {
		int output = 0;
		for(int i = 0; i < bitCount; ++i) {
			output = output << 1;
			if(readBit())
				output |= 1;
		}
		return output;
	}

	/** Decode a variable length integer using a custom format.
	 *
	 * This decodes an integer using the following format:
	 *  - count the number of 1 bits before encountering a {@code 0}
	 *  - if {@code 0} is encountered immediately, then the number is
	 *  	the next {@code baseCount} bits (as a regular binary number)
	 *  - otherwise, with {@code n} one bits, the number is the next
	 *    {@code n + baseCount - 1} bits plus {@code 1 << (n + baseCount - 1)}
	 * @param ignored Not used
	 * @param baseCount Base number of bits
	 * @return The decoded value
	 */

	public int readVariable(int ignored, int baseCount) {
		int oneBits = 0;
		while(readBit())
			oneBits++;
		if(oneBits == 0)
			return readBits(baseCount);
		// With baseCount 2: no ones reads 0 to 3, one 1 gives 4 plus 2 bits (4 to 7), and two 1s
		// give 8 plus 3 bits (8 to 15).
		int offset = (1 << (baseCount + oneBits - 1));
		return offset + readBits(oneBits + baseCount - 1);
	}

	public void reset() {
		// Drops the rest of the current byte, so the next readBit loads a fresh byte.
		bitMask = 1;
	}

}
