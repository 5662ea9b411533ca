/*
 * Builds the indent step of options.indent spaces; only indent 0 is compact, so a negative value
 * gives line breaks without indentation.
 */
package com.lib.json;

class WriteContext {
	JsonOptions options;
	String indent;
	boolean compact;
	
	WriteContext(JsonOptions options){
		this.options  = options;
		StringBuilder builder = new StringBuilder();
		if(this.options.indent>0){
			for(int i=0;i<this.options.indent;i++){
				builder.append(' ');
			}
		}
		indent = builder.toString();
		compact = this.options.indent==0;
	}
}
