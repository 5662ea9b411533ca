/*
 * Gives random access to a file's bytes through one cached block. Each read works out the
 * block-aligned offset that holds the position, loads that block from the file only when a
 * different one is needed, and copies out of the buffer. Seek only sets a field, so the file is
 * touched only on the next read. open can move the source to another file while keeping the
 * current position and reusing a buffer of the same size.
 */
package com.zenvador.format;

import java.io.IOException;
import java.io.RandomAccessFile;

/** A source over a file, read one block at a time. */
public class BlockSource extends ByteSource {

	protected byte[] blockBuffer;
	protected long blockOffset;
	protected boolean blockLoaded;
	protected long totalLength;

	private RandomAccessFile file;
	private long pos;

	protected BlockSource() {}

	public BlockSource(String path, int blockSize) throws IOException {
		open(path, blockSize);
	}

	/** Read the file at path from now on; the position and a loaded block of the same size are kept. */
	protected void open(String path, int blockSize) throws IOException {
		close();
		file = new RandomAccessFile(path, "r");
		totalLength = file.length();
		if(blockBuffer == null || blockBuffer.length != blockSize)
			blockBuffer = new byte[blockSize];
		// The position is saved around setRange and put back by seek, so a reopened source goes on
		// where it was.
		long current = pos;
		setRange(0, totalLength);
		seek(current);
	}

	/** Fill blockBuffer with the block at blockOffset. */
	protected void fetchBlock() {
		try {
			file.seek(blockOffset);
			// The last block of the file may be short, so only totalLength - blockOffset bytes are
			// read into it.
			file.readFully(blockBuffer, 0, (int) Math.min(blockBuffer.length, totalLength - blockOffset));
			blockLoaded = true;
		} catch (IOException e) {
			throw new ChmException(e);
		}
	}

	private void loadBlock() {
		// Rounds the position down to a block boundary: with 8192-byte blocks, position 10000
		// gives start 8192 and buffer index 1808.
		long start = pos - pos % blockBuffer.length;
		if(!blockLoaded || blockOffset != start) {
			// Cleared before fetching because fetchBlock sets it only after a full read, so a
			// failed read leaves no block marked as loaded at the new offset.
			blockLoaded = false;
			blockOffset = start;
			fetchBlock();
		}
	}

	@Override
	public byte readByte() {
		loadBlock();
		return blockBuffer[(int) (pos++ - blockOffset)];
	}

	@Override
	public int readInto(byte[] dest, int destOff, int count) {
		if(count > remaining()) count = (int) remaining();
		int done = 0;
		while(done < count) {
			loadBlock();
			// Each pass copies at most to the end of the loaded block: at position 8000 in a block
			// of 8192 it copies up to 192 bytes, and the next pass loads the block at 8192.
			int n = (int) Math.min(count - done, blockOffset + blockBuffer.length - pos);
			System.arraycopy(blockBuffer, (int) (pos - blockOffset), dest, destOff + done, n);
			pos += n;
			done += n;
		}
		return done;
	}

	@Override
	public void seek(long off) {
		pos = off;
	}

	@Override
	public long rawPosition() {
		return pos;
	}

	@Override
	public long length() {
		return totalLength;
	}

	@Override
	public void close() {
		try {
			if(file != null) file.close();
		} catch (IOException e) {
			throw new ChmException(e);
		}
	}

}
