// Stand-in for WebRTC's CameraVideoCapturer, written for this project from its callers.
package org.webrtc;

public interface CameraVideoCapturer extends VideoCapturer {
    /** Camera events; the project passes none. */
    interface CameraEventsHandler {}

    interface CameraSwitchHandler {
        void onCameraSwitchDone(boolean isFrontCamera);
        void onCameraSwitchError(String errorDescription);
    }

    void switchCamera(CameraSwitchHandler switchEventsHandler);
}
