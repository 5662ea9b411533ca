/*
 * Decodes LZX data into an output array the caller gives: decompress resets state and loops over
 * blocks, and decodeBlock rebuilds Huffman trees from delta-coded lengths and expands literals and
 * back-references in place. Code lengths and the three recent offsets persist across blocks within
 * one decompress call.
 */
package com.zenvador.format;

import java.util.zip.DataFormatException;

public class LzxDecoder {

	public LzxDecoder(int windowSize, long frameSize) {
		this.windowSize = windowSize;
		// windowBits ends at the first index whose base offset reaches windowSize, e.g. 65536
		// stops at 32, giving 8 * 32 + 256 = 512 main-tree symbols.
		while(this.windowSize > baseOffsets[windowBits]) {
			windowBits++;
		}
		slotCount = 8 * windowBits + 256;
		this.frameSize = (int) frameSize;
	}

	public enum BlockType {
		undefined,
		verbatim,
		alignOffset,
		uncompressed
	}

	private LzxBitReader bits;

	public BlockType blockType = BlockType.undefined;

	public boolean e8Enabled;
	public long e8FileSize;

	public int blockSize;
	public int windowSize;
	public int frameSize;
	public int windowBits;

	private int windowStart;
	private int writePos;
	private int windowEnd;

	public int slotCount;
	public int[] mainLengths;
	public int[] lengthLengths;

	public HuffmanTree mainTree;
	public HuffmanTree lengthTree;
	public HuffmanTree alignedTree;

	int recentOffset0;
	int recentOffset1;
	int recentOffset2;

	public void decompress(byte[] in, int avail_in, byte[] out, int start, int size) {
		bits = new LzxBitReader(new ByteArraySource(in));
		e8Enabled = bits.readBit();
		if(e8Enabled) e8FileSize = bits.readBits(32);

		mainLengths = new int[slotCount];
		lengthLengths = new int[249];

		recentOffset0 = 1;
		recentOffset1 = 1;
		recentOffset2 = 1;

		windowStart = start;
		writePos = start;
		windowEnd = windowStart + size;

		blockType = BlockType.undefined;

		// Stops once the output range is full or at most one input byte is left.
		while(writePos < windowEnd && avail_in - bits.input.position() > 1) {
			if(blockType == BlockType.uncompressed)
				bits.align();
			decodeBlock(out);
		}
	}

	public void decodeBlock(byte[] out) {
		// The 3-bit type indexes BlockType in declaration order, so 1 is verbatim, 2
		// aligned-offset and 3 uncompressed; 4 to 7 fail the check.
		int type = bits.readBits(3);
		check(type < BlockType.values().length);
		blockType = BlockType.values()[type];
		blockSize = bits.readBits(24);

		switch(blockType) {
		// Aligned-offset blocks read the aligned tree, then fall through to the main and length
		// trees that verbatim blocks also read.
		case alignOffset:
			readAlignedTree();
		case verbatim:
			readMainTrees();
			readLengthTree();
		}

		int blockEnd = Math.min(writePos + blockSize, windowEnd);
		check(blockEnd <= out.length);

		if(blockType == BlockType.uncompressed) {
			bits.align();
			recentOffset0 = bits.readUInt32();
			recentOffset1 = bits.readUInt32();
			recentOffset2 = bits.readUInt32();
			for(; writePos < blockEnd;) {
				out[writePos++] = bits.readByte();
			}
			return;
		}
		
		while(writePos < blockEnd) {
			if(writePos > windowStart) {
				// The bit reader realigns every frameSize output bytes past windowStart, e.g. at
				// +32768 and +65536 when frameSize is 32768.
				if((writePos - windowStart) % frameSize == 0) {
					bits.align();
				}
			}
			int symbol = bits.decodeSymbol(mainTree);
			if(symbol < 256) {
				out[writePos++] = (byte) symbol;
			} else {
				// A match symbol packs a length header in its low 3 bits and a position slot above
				// them, e.g. symbol 300 gives 44: length 4 + 2 = 6, slot 5.
				int matchSymbol = symbol - 256;
				int matchLength = matchSymbol & 0x07;
				if(matchLength == 7) {
					// match length didn't fit in the first 3 bits alone
					matchLength += bits.decodeSymbol(lengthTree);
				}
				matchLength += 2;
				int matchSlot = matchSymbol >> 3;
				int matchOffset;
				// Slots 0 to 2 reuse a recent offset, and slots 1 and 2 also swap theirs into
				// recentOffset0.
				if(matchSlot == 0) {
					matchOffset = recentOffset0;
				} else if(matchSlot == 1) {
					matchOffset = recentOffset1;
					recentOffset1 = recentOffset0;
					recentOffset0 = matchOffset;
				} else if(matchSlot == 2) {
					matchOffset = recentOffset2;
					recentOffset2 = recentOffset0;
					recentOffset0 = matchOffset;
				} else {
					check(matchSlot < extraBits.length);
					int bitCount = extraBits[matchSlot];
					if(blockType == BlockType.verbatim) {
						// In verbatim blocks the slot's extra bits are read directly, e.g. slot 5
						// has 1 extra bit and base 6, giving offset 4 or 5.
						matchOffset = bitCount == 0 ? 0 : bits.readBits(bitCount);
						matchOffset += baseOffsets[matchSlot] - 2;
					} else {
						int extra = 0;
						int aligned = 0;
						// In aligned-offset blocks, an offset with 3 or more extra bits takes its
						// low 3 bits from the aligned tree and the rest directly.
						if(bitCount > 3) {
							extra = bits.readBits(bitCount - 3) << 3;
							aligned = bits.decodeSymbol(alignedTree);
						} else if(bitCount == 3) {
							aligned = bits.decodeSymbol(alignedTree);
						} else if(bitCount > 0){
							extra = bits.readBits(bitCount);
						}
						matchOffset = baseOffsets[matchSlot] + extra + aligned - 2;
					}
					recentOffset2 = recentOffset1;
					recentOffset1 = recentOffset0;
					recentOffset0 = matchOffset;
				}

				// copy the window data
				check(matchOffset > 0 && matchOffset <= writePos
						&& writePos + matchLength <= out.length);
				// Copying byte by byte lets a match overlap its own output, e.g. offset 1 and
				// length 5 repeat the previous byte five times.
				for(int i = 0; i < matchLength; ++i) {
					out[writePos + i] = out[writePos + i - matchOffset];
				}
				writePos += matchLength;
			}
			
		}

	}

	private void readMainTrees() {
		HuffmanTree pretree = readPretree();
		readLengths(mainLengths, 0, 256, pretree);
		pretree = readPretree();
		readLengths(mainLengths, 256, mainLengths.length - 256, pretree);

		mainTree = HuffmanTree.buildTree(mainLengths);
	}

	private void readLengthTree() {
		HuffmanTree pretree = readPretree();
		readLengths(lengthLengths, 0, 249, pretree);

		lengthTree = HuffmanTree.buildTree(lengthLengths);
	}

	/**
	 * Pretree symbols 0 to 16 set one length to (old - symbol) mod 17, e.g. old 5 and symbol 3
	 * give 2; 17 and 18 write 4 to 19 or 20 to 51 zeros; 19 writes 4 or 5 copies of one value
	 * delta-coded the same way.
	 */
	private void readLengths(int[] lengths, int start, int length, HuffmanTree pretree) {
		for(int i = start; i < start + length;) {
			int symbol = bits.decodeSymbol(pretree);
			if(symbol < 17) {
				lengths[i] = (lengths[i] + 17 - symbol) % 17;
				i++;
			} else if(symbol == 17) {
				int zeros = bits.readBits(4) + 4;
				check(i + zeros <= lengths.length);
				for(int j = 0; j < zeros; ++j) {
					lengths[i++] = 0;
				}
			} else if(symbol == 18) {
				int zeros = bits.readBits(5) + 20;
				check(i + zeros <= lengths.length);
				for(int j = 0; j < zeros; ++j) {
					lengths[i++] = 0;
				}
			}
			if(symbol == 19) {
				int same = bits.readBits(1) + 4;
				check(i + same <= lengths.length);
				int inverseDelta = bits.decodeSymbol(pretree);
				int val = (lengths[i] + 17 - inverseDelta) % 17;
				for(int j = 0; j < same; ++j) {
					lengths[i++] = val;
				}
			}
		}
	}

	private static void check(boolean valid) {
		if(!valid)
			throw new ChmException(new DataFormatException("Corrupt LZX data"));
	}

	private HuffmanTree readPretree() {
		int[] pretreeLengths = new int[20];
		for(int i = 0; i < pretreeLengths.length; ++i) {
			pretreeLengths[i] = bits.readBits(4);
		}
		return HuffmanTree.buildTree(pretreeLengths);
	}

	private void readAlignedTree() {
		int[] aligned = new int[8];
		for(int i = 0; i < aligned.length; i++) {
			aligned[i] = bits.readBits(3);
		}
		alignedTree = HuffmanTree.buildTree(aligned);
	}

	public static int[] extraBits = new int[] {
		0,0,0,0,1,1,2,2,3,3,4,4,5,5,6,6,7,7,
		8,8,9,9,10,10,11,11,12,12,
		13,13,14,14,15,15,
		16,16,17,17,17,17,17,17,17,17,17,17,
		17,17,17,17,17
	};

	public static int[] baseOffsets = new int[] {
		0,1,2,3,4,6,8,12,16,24,32,48,64,96,128,192,256,384,512,768,1024,1536,
		2048,3072,4096,6144,8192,12288,16384,24576,32768,49152,
		65536,98304,131072,196608,262144,393216,524288,655360,786432,
		917504,1048576,1179648,1310720,1441792,1572864,1703936,
		1835008,1966080,2097152
	};

}
