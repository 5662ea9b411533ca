/*
 * Reads bits most-significant-first from 16-bit little-endian words of a ByteSource and walks
 * Huffman trees one bit per branch; the bit methods share one buffer and mask, while readByte,
 * readUInt32 and align use the source directly.
 */
package com.zenvador.format;

public class LzxBitReader {

	public ByteSource input;
	
	private int bitBuffer;
    private int bitMask = 1;
	
	public LzxBitReader(ByteSource input) {
		this.input = input;
	}

	public boolean readBit() {
        // A mask of 1 means the word is spent, so two bytes load as low then high, e.g. 0x34,0x12
        // give 0x1234, read from bit 15 down.
        if(this.bitMask == 1) {
            this.bitMask = 0x8000;
            this.bitBuffer = (this.input.readByte() & 0xFF) + (this.input.readByte() << 8 & 0xFF00);
        } else {
            this.bitMask >>= 1;
        }

        return (this.bitBuffer & this.bitMask) != 0;
	}
	
	public byte readByte() {
		return input.readByte();
	}
	
	public int readBits(int num) {
        int output = 0;
        
        for(int index = 0; index < num; ++index) {
           output <<= 1;
           if(this.bitMask == 1) {
              this.bitMask = 0x8000;
              this.bitBuffer = (this.input.readByte() & 0xFF) + (this.input.readByte() << 8 & 0xFF00);
           } else {
              this.bitMask >>= 1;
           }

           if((this.bitBuffer & this.bitMask) != 0) {
              output |= 1;
           }
        }

        return output;
	}
	
	/**
	 * Discards the rest of the word and skips one byte at an odd position, so reading resumes at
	 * an even offset from the mark.
	 */
	public void align() {
        this.bitMask = 1;
        if((this.input.position() & 1L) != 0L) {
           this.input.readByte();
        }
	}

	public int readUInt32() {
        int result = this.input.readByte() & 0xFF;
        result += (this.input.readByte() & 0xFF) << 8;
        result += (this.input.readByte() & 0xFF) << 16;
        result += (this.input.readByte() & 0xFF) << 24;
		return result;
	}

	/** Pull symbols from a huffman tree until a leaf node is reached.
	 * 
	 * @param huffman Huffman tree to read from
	 * @return Symbol read from the tree
	 */
	public int decodeSymbol(HuffmanTree huffman) {
		// A 0 bit goes left and a 1 bit goes right.
		while(huffman.left != null) {
			if(bitMask == 1) {
				bitMask = 0x8000;
				bitBuffer = input.readByte() & 0xFF;
				bitBuffer += (input.readByte() << 8) & 0xFF00;
			} else {
				bitMask = bitMask >> 1;
			}
			boolean right = (bitBuffer & bitMask) != 0;
			huffman = right ? huffman.right : huffman.left;
		}
		return huffman.symbol;
	}
	
}
