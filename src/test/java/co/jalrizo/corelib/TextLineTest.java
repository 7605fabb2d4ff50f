/*
 * Checks the path from a stream to the list. TextReaderThread reads the stream line by line and
 * posts each TextLine to a handler on the main looper, which adds it to TextLineAdapter. Lines
 * must appear in stream order, and clear must empty the adapter.
 */
package co.jalrizo.corelib;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.io.ByteArrayInputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TextLineTest {
    @Test
    public void linesOfAStreamReachTheListInOrderAndClear() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        final TextLineAdapter adapter = new TextLineAdapter(activity);
        RecyclerView list = new RecyclerView(activity);
        list.setLayoutManager(new LinearLayoutManager(activity));
        list.setAdapter(adapter);
        activity.setContentView(list);

        Handler handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                adapter.addTextLine((TextLine) msg.obj);
            }
        };
        TextReaderThread reader = new TextReaderThread(
                new ByteArrayInputStream("first\nsecond\nthird\n".getBytes()), handler);
        reader.start();
        // join waits until every line has been posted; idle then delivers the messages before the
        // count is checked.
        reader.join();
        TestHost.idle();

        assertEquals(3, adapter.getItemCount());
        // Measure and layout make the RecyclerView create child views to read; before that it has
        // none.
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        assertEquals("first", ((TextView) list.getChildAt(0).findViewById(R.id.textLine)).getText().toString());
        assertEquals("third", ((TextView) list.getChildAt(2).findViewById(R.id.textLine)).getText().toString());

        adapter.clear();
        assertEquals(0, adapter.getItemCount());
    }
}
