/*
 * Backs a BlockSource with a file downloaded piece by piece. If the file at path exists it is read
 * directly; otherwise each 8192-byte block is fetched through the RangeFetcher on first use and
 * stored in a .part file, with a .info file tracking which blocks are present. Once every block
 * has been fetched, the part file is renamed to path and the source reopens it as a complete file.
 */
package com.zenvador.format;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

public class PartialFileCache extends BlockSource {

	/**
	 * Get a source over the file at the given url, read through the fetcher.
	 * The cache file will be saved locally at the given path.
	 */
	public PartialFileCache(String cachePath, String url, RangeFetcher fetcher) throws IOException {
		this.sourceUrl = url;
		this.path = cachePath;
		this.infoPath = path + ".info";
		this.partPath = path + ".part";
		this.fetcher = fetcher;
		initialize(8192);
	}

	protected void initialize(int blockSize) throws IOException {
		if(new File(path).exists()) {
			complete = true;
			super.open(path, blockSize);
		} else {
			totalLength = fetcher.getLength(sourceUrl);
			blockBuffer = new byte[blockSize];
			mark();
			if(!new File(partPath).exists())
				createPartFile();
		}
	}

	private void createPartFile() throws IOException {
		RandomAccessFile file = new RandomAccessFile(partPath, "rw");
		file.setLength(totalLength);
		file.close();

		// Rounds up, e.g. 20000 bytes need 3 blocks; the info file holds the block size, then the
		// missing-block count, then from offset 32 one bit per block, all zero.
		int blockCount = (int) ((totalLength + 8192 - 1) / 8192);
		file = new RandomAccessFile(infoPath, "rw");
		file.writeInt(8192);
		file.writeInt(blockCount);
		file.seek(32);
		byte[] buf = new byte[(blockCount + 7) / 8];
		file.write(buf);
		file.close();
	}

	@Override
	protected void fetchBlock() {
		if (complete) {
			super.fetchBlock();
			return;
		}
		try {
			int index = (int) (blockOffset / 8192);
			
			// The info file holds the count of missing blocks at offset 4
			// and a bitmap of cached blocks from offset 32.
			int blocksLeft;
			try (RandomAccessFile info = new RandomAccessFile(infoPath, "rw");
					RandomAccessFile part = new RandomAccessFile(partPath, "rw")) {
				info.seek(4);
				blocksLeft = info.readInt();
				int bitmapIndex = 32 + index / 8;
				info.seek(bitmapIndex);
				int bitmapByte = info.read();
				
				part.seek(blockOffset);
				
				// Block 10 uses mask 32 in info byte 33.
				int flag = 128 >> (index % 8);
				if((bitmapByte & flag) != 0) {
					part.read(this.blockBuffer);
				} else {
					// The last block may be short, so only the bytes up to totalLength are fetched
					// and written.
					int count = (int) Math.min(this.blockBuffer.length, totalLength - blockOffset);
					fetcher.fetch(sourceUrl, (int)blockOffset, count, this.blockBuffer);
					part.write(this.blockBuffer, 0, count);
					info.seek(bitmapIndex);
					info.write(bitmapByte | flag);
					info.seek(4);
					info.writeInt(--blocksLeft);
				}
			}
			
			if(blocksLeft == 0) {
				new File(infoPath).delete();
				new File(partPath)
						.renameTo(new File(path));
				initialize(8192);
			}
			blockLoaded = true;
		} catch (IOException e) {
			e.printStackTrace();
			throw new ChmException(e);
		}
	}

	private String sourceUrl;
	private boolean complete;
	
	private String path;
	private String partPath;
	private String infoPath;
	
	private RangeFetcher fetcher;
	
}
