// Stand-in for the Nokia phone's vibrator (com.nokia.mid.ui.DeviceControl), which no registry serves:
// it only prints one line naming the frequency and the duration that the game asked for.
package com.nokia.mid.ui;

public class DeviceControl {

    public static void startVibra(int frequency, long duration) {
        System.out.println(new StringBuffer().append("startVibra frequency=").append(frequency).append(" duration=").append(duration).toString());
    }
}
