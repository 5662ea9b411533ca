package com.zenvador.format;

/** A chunk of the CHM directory. */
public abstract class ChunkBase {
}
