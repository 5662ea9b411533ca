package com.util.support;

import java.io.EOFException;
import java.io.IOException;

/**
 * A mark and scan utility.
 */
public class TextCursor {

    /**
     * position runs from start up to the exclusive end; line and column change only through
     * nextChar.
     */
    private int position;
    private int end;// exclusive
    private int line;
    private int column;
    private char[] buffer;
    private int start;
    private String whitespace = " \n\r\t";

    /**
     * Construct TextCursor with following arguments.
     */
    public TextCursor(char[] buff, int beginIndex, int endIndex, int line) {
        start = beginIndex;
        position = start;
        end = endIndex;
        buffer = buff;
        this.line = line;
        // Only endIndex is checked against the buffer; beginIndex is taken as given.
        if (end > buffer.length) {
            String message = "The endIndex is exceed buffer size:endIndex=" + end + ";bufferSize=" + buffer.length;
            throw new IllegalArgumentException(message);
        }
    }

    public TextCursor(char[] buff) {
        this(buff, 0, buff.length, 0);
    }

    /**
     * @return true if position is at end
     */
    public boolean isAtEnd() {
        return position >= end;
    }

    /**
     * @return character that position is point to, then moves the position forward
     * @throws EOFException
     *             if the position is at end
     */
    public char nextChar() throws EOFException {
        if (isAtEnd()) {
            throw new EOFException();
        }
        char ch = buffer[position++];
        // column counts chars since the last newline; a newline sets it back to 0 and advances
        // line.
        column++;
        if (ch == '\n') {
            line++;
            column = 0;
        }
        return ch;
    }

    /**
     * @return character that position is point to but not move position position
     * @throws EOFException
     *             if the position is at end
     */
    public char peekChar() throws EOFException {
        if (isAtEnd()) {
            throw new EOFException();
        }
        return buffer[position];
    }

    /**
     * @return character at the given distance from the position, or 0 past the end, without moving the position
     */
    public char peekAt(int peekPosition) throws EOFException {
        // Offset 0 reads the same char as peekChar.
        return ((position + peekPosition >= end) ? 0 : buffer[position + peekPosition]);
    }

    /**
     * Skip whitespace character
     * @throws EOFException
     *             if failed to read
     */
    public void skipWhitespace() throws EOFException {
        // Consumes through nextChar so skipped newlines still update line and column.
        while (!isAtEnd()) {
            char peek = peekChar();
            if (whitespace.indexOf(peek) < 0) {
                break;
            } else {
                nextChar();
            }
        }
    }

    /**
     * Clamps at end and leaves line and column as they were; with position 8 and end 10, skip(5)
     * leaves 10.
     */
    public void skip(int count) {
        if (position + count >= end) {
            position = end;
        } else {
            position += count;
        }
    }

    /**
     * Moves the position to the first character contained in stopString, or to the end.
     */
    public void skipUntil(String stopString) {
        // Like skip, this scan does not touch line or column.
        int readingPosition = this.position;
        while (readingPosition < end) {
            if (stopString.indexOf(buffer[readingPosition]) < 0) {
                readingPosition++;
            } else {
                break;
            }
        }
        this.position = readingPosition;
    }

    /**
     * Moves the position to the start of word, or to the end if it is not found.
     */
    public void seekTo(String word) {
        int readingPosition = this.position;
        // Stops at the last start that leaves room for the whole word; an empty word matches at
        // once without moving.
        while (readingPosition <= end - word.length()) {
            int matchIndex = 0;
            while (matchIndex < word.length()) {
                if (buffer[readingPosition + matchIndex] == word.charAt(matchIndex)) {
                    matchIndex++;
                } else {
                    break;
                }
            }
            if (matchIndex == word.length()) {
                this.position = readingPosition;
                return;
            }
            readingPosition++;
        }
        this.position = end;
    }

    /**
     * Reads count characters from the position into a String and moves past them.
     * @throws IOException
     *             if failed to read
     */
    public String readString(int count) throws IOException {
        // Throws before moving, so the position is unchanged on failure.
        if (position + count > end) {
            throw new EOFException();
        }
        String str = new String(buffer, position, count);
        position += count;
        return str;
    }

    /**
     * @param end
     *            characters that stop the reading
     * @return String between begin position and end position
     */
    public String readUntil(String end) {
        // Gives an empty string if the current char is already a stop char; the stop char is not
        // consumed.
        int readingPosition = this.position;
        while (readingPosition < this.end) {
            if (end.indexOf(buffer[readingPosition]) < 0) {
                readingPosition++;
            } else {
                break;
            }
        }
        String str = new String(buffer, position, readingPosition - position);
        this.position = readingPosition;
        return str;
    }

}
