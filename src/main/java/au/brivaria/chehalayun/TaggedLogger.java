/*
 * Sends Logger2 messages to Android's info log, tagged with the logger's name; child loggers are
 * TaggedLoggers too, so they log the same way.
 */
package au.brivaria.chehalayun;

import android.util.Log;

import com.zenvador.format.Logger2;

public class TaggedLogger extends Logger2 {
    public TaggedLogger() {
        super();
    }

    public TaggedLogger(String name) {
        super(name);
    }

    @Override
    public Logger2 createChild(String name) {
        return new TaggedLogger(name);
    }

    @Override
    public void log(String message) {
        Log.i(name, message);
    }
}
