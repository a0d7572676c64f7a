// Stand-in for WebRTC's Camera1Enumerator, written for this project from its callers: a back
// camera "0" and a front camera "1".
package org.webrtc;

public class Camera1Enumerator {
    /**
     * Two fixed names in this stub; WebRTC's enumerator lists the device's real cameras.
     */
    public String[] getDeviceNames() {
        return new String[] {"0", "1"};
    }

    public boolean isFrontFacing(String deviceName) {
        return "1".equals(deviceName);
    }

    public CameraVideoCapturer createCapturer(String deviceName, CameraVideoCapturer.CameraEventsHandler eventsHandler) {
        return new Camera1Capturer(deviceName, eventsHandler);
    }

    private final class Camera1Capturer extends LooperCapturer implements CameraVideoCapturer {
        private final CameraEventsHandler eventsHandler;
        private String deviceName;

        Camera1Capturer(String deviceName, CameraEventsHandler eventsHandler) {
            this.deviceName = deviceName;
            this.eventsHandler = eventsHandler;
        }

        @Override
        public void switchCamera(CameraSwitchHandler switchEventsHandler) {
            boolean front;
            synchronized (this) {
                // Switches at once on the calling thread; WebRTC switches on its camera thread.
                deviceName = isFrontFacing(deviceName) ? "0" : "1";
                front = isFrontFacing(deviceName);
            }
            if (switchEventsHandler != null) switchEventsHandler.onCameraSwitchDone(front);
        }
    }
}
