/*
 * Checks that releasing remote video with no remote view set still frees the camera. A fake
 * VideoCapturer that records stopCapture and dispose is placed in CreateRenderView's private
 * static capturer_ field by reflection. The test expects stop before dispose and the field cleared
 * afterwards.
 */
package co.jalrizo.corelib;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import co.norvelix.video.CreateRenderView;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.webrtc.CapturerObserver;
import org.webrtc.SurfaceTextureHelper;
import org.webrtc.VideoCapturer;

@RunWith(RobolectricTestRunner.class)
public class VideoTest {
    @Test
    public void teardownReleasesTheCameraWhenNoRemoteViewWasSet() throws Exception {
        final StringBuilder calls = new StringBuilder();
        VideoCapturer camera = new VideoCapturer() {
            public void initialize(SurfaceTextureHelper helper, Context context, CapturerObserver observer) {}
            public void startCapture(int width, int height, int framerate) {}
            public void stopCapture() { calls.append("stop "); }
            public void changeCaptureFormat(int width, int height, int framerate) {}
            public void dispose() { calls.append("dispose"); }
            public boolean isScreencast() { return false; }
        };
        Field capturer = CreateRenderView.class.getDeclaredField("capturer_");
        capturer.setAccessible(true);
        // Static field, so the object passed to set is null.
        capturer.set(null, camera);

        CreateRenderView.RemoveRemoteRenderView(0, 0, null);
        assertEquals("stop dispose", calls.toString());
        assertEquals(null, capturer.get(null));
    }
}
