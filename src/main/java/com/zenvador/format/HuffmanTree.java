/*
 * Builds a binary code tree from per-symbol code lengths, where a leaf holds a symbol and an inner
 * node holds two children.
 */
package com.zenvador.format;

import java.util.LinkedList;
import java.util.List;

public class HuffmanTree {

	public int symbol;
	public HuffmanTree left;
	public HuffmanTree right;
	
	public HuffmanTree(int symbol) {
		this.symbol = symbol;
	}
	
	public HuffmanTree(HuffmanTree left, HuffmanTree right) {
		this.left = left;
		this.right = right;
	}

	public static HuffmanTree buildTree(int[] lengths) {
		@SuppressWarnings("unchecked")
		List<HuffmanTree>[] lists = new List[17];
		for(int i = 0; i < lists.length; i++)
			lists[i] = new LinkedList<HuffmanTree>();
		for(int i = 0; i < lengths.length; i++) {
			if(lengths[i] == 0) continue;
			lists[lengths[i]].add(new HuffmanTree(i));
		}
		// Pairs nodes level by level from depth 16 upward, and each pair becomes a parent one
		// level up, e.g. lengths {1,1} give a root with symbols 0 and 1.
		for(int i = lists.length - 1; i > 0; i--) {
			if(lists[i].size() == 0) continue;
			for(int j = 0; j < lists[i].size(); j += 2)  {
				lists[i - 1].add(new HuffmanTree(lists[i].get(j), 
						j < lists[i].size() - 1 ? lists[i].get(j + 1) : null));
			}
		}

		return lists[0].size() != 0 ? lists[0].get(0) : null;
	}

}
