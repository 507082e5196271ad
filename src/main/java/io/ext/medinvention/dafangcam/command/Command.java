/*
 * Holds only the enum constants that the command classes take as arguments to choose the camera
 * request they build, such as a direction for Move or a service for GetState; StatType is instead
 * the value that IsOn turns into the text it returns.
 */
package io.ext.medinvention.dafangcam.command;

public interface Command {

    public enum LedType {
        YELLOW,
        RED,
        BLEU,
        IR,
        IR_CUT,
    }

    public enum MoveDirection {
        LEFT,
        RIGHT,
        UP,
        DOWN,
    }

    public enum RTSPStreamType {
        H264,
        MJPEG
    }

    /**
     * GetStatus sends FULL, PS and MOUNT to the same status.cgi URL.
     */
    public enum StatusType {
        FULL,
        LOG,
        NETWORK,
        PS,
        MOUNT
    }

    public enum StatType {
        ON,
        OFF
    }

    public enum NightVisionStatus {
        ON,
        OFF
    }

    public enum SoundOnStartupStatus {
        ON,
        OFF
    }

    public enum MotionStatus {
        ON,
        OFF
    }

    public enum RecordingStatus {
        ON,
        OFF
    }

    public enum FTPServerStatus {
        ON,
        OFF
    }

    public enum MQTTStatus {
        ON,
        OFF
    }

    public enum ServiceType {
        LED_YELLOW,
        LED_BLUE,
        LED_IR,
        CUT_IR,
        RTSP_H264,
        RTSP_MJPEG,
        AUTO_NIGHT_DETECTION,
        MQTT_STATUS,
        MQTT_CONTROL,
        SOUND_ON_STARTUP,
        MOTION_DETECTION,
        RECORDING,
        FTP_SERVER
    }
}
