/*
 * Reads an input stream line by line on its own thread and sends each line to the Handler as a
 * TextLine in a message with what 0. The loop ends at end of stream or once interrupt sets the
 * stop flag.
 */
package co.jalrizo.corelib

import android.os.Handler
import android.os.Message

import java.io.BufferedReader
import java.io.InputStream
import java.io.InputStreamReader
import java.util.concurrent.atomic.AtomicBoolean

@Suppress("unused")
class TextReaderThread(
    private val mInputStream: InputStream,
    private val mTextLineHandler: Handler
): Thread() {
    private val mStopped = AtomicBoolean(false)

    override fun run() {
        val inp = BufferedReader(InputStreamReader(mInputStream))
        var line = inp.readLine()
        while (line != null) {
            Message.obtain(mTextLineHandler, 0, TextLine(line)).sendToTarget()
            // Checked only after the line is posted, so the line read just before stopping is
            // still sent.
            if (mStopped.get()) break
            line = inp.readLine()
        }
    }

    override fun interrupt() {
        super.interrupt()
        mStopped.set(true)
    }
}
