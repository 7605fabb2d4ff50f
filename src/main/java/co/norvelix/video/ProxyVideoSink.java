package co.norvelix.video;

import org.webrtc.VideoFrame;
import org.webrtc.VideoSink;

/**
 * Hands each frame to the sink set with setTarget; frames are dropped while there is none.
 */
public class ProxyVideoSink implements VideoSink {
    private VideoSink target;

    @Override
    public synchronized void onFrame(VideoFrame frame) {
        if (target != null) {
            target.onFrame(frame);
        }
    }

    public synchronized void setTarget(VideoSink target) {
        this.target = target;
    }
}
