/*
 * Holds a title, location and weight; toString shows the title, plus the location in parentheses
 * on a new line when it is set.
 */
package com.zenvador.format;

public class TopicEntry {
	
	public TopicEntry() {}
	
	public TopicEntry(String title) {
		this.title = title;
	}
	
	public String location;
	public int weight;
	public String title;
	
	@Override
	public String toString() {
		return location != null ?
				new StringBuilder()
				.append(title).append("\n")
				.append(" (").append(location).append(")")
				.toString()
				: title;
	}
	
}
