package com.velrazo.croberts.mantis.bluetooth;

import com.velrazo.croberts.mantis.util.Prefs;

public class PacketDropMonitor {

    private static PacketDropMonitor instance;

    private Listener listener = null;
    private int lastSample;
    private int dropCount = 0;
    private int droppedTotal = 0;
    private int sampleCount;

    private int windowCount = 0;
    private int windowDropped = 0;
    public boolean dropAlerted = false;

    public PacketDropMonitor() {

        // A persisted counter below 50 means an alert fired recently, so it stays suppressed
        // across restarts until resetAlert stores 50 again.
        this.dropAlerted = Prefs.getInt("COUNT_SINCE_HIGH_PACKET_DROP", 50) < 50;
    }

    public static PacketDropMonitor getInstance() {
        if (instance == null) {
            instance = new PacketDropMonitor();
        }

        return instance;
    }

    private void recordHighDropEvent() {
        // Record a high drop event.

        Prefs.putInt("COUNT_SINCE_HIGH_PACKET_DROP", Prefs.getInt("COUNT_SINCE_HIGH_PACKET_DROP", 50) + 1);
        if (this.listener != null) {
            listener.onDropCounted();
        }
    }

    public void reset() {
        // Reset the counters.

        this.sampleCount = 0;
        this.droppedTotal = 0;
        this.dropCount = 0;
        this.windowCount = 0;
        this.windowDropped = 0;
    }

    public void recordPacket(int number) {
        // Record a packet with the given number.

        // Calculate the number of drops.
        int fell = number - this.lastSample;

        // Rollover.
        if (fell < -128) {
            // E.g. 255 followed by 0 gives -255, corrected to 1.
            fell = fell + 256;
        }
        this.lastSample = number;

        // Add the drop if it counts and is not among the first packets.
        if (fell > 1 && sampleCount > 100) {
            this.droppedTotal += fell - 1;
            this.windowDropped += fell - 1;
            dropCount++;
        }

        // Alert the listener if the packet drop is high.
        if (this.getDropPercent() > 10 && !this.dropAlerted) {
            if (this.listener != null) {
                this.listener.onHighPacketDrop();
            }
            this.dropAlerted = true;
            Prefs.putInt("COUNT_SINCE_HIGH_PACKET_DROP", 0);
        }

        // Count the packets.
        this.sampleCount += fell;
        this.windowCount += fell;

        // Halve the rolling data if at the max.
        if (this.windowCount > 150) {
            this.windowCount = this.windowCount / 2;
            this.windowDropped = this.windowDropped / 2;

            if (this.dropAlerted) {
                this.recordHighDropEvent();
            }
        }
    }

    public float getDropPercent() {
        // Returns the drop percent.

        return (float) (this.droppedTotal * 100) / (float) (this.sampleCount);
    }

    public float getWindowDropPercent() {
        // Returns the rolling drop percent.

        return (float) (this.windowDropped * 100) / (float) (this.windowCount);
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public void resetAlert() {
        // Reset that an alert has been sent.

        dropAlerted = false;
        Prefs.putInt("COUNT_SINCE_HIGH_PACKET_DROP", 50);
    }

    public interface Listener {

        public void onHighPacketDrop();

        public void onDropCounted();
    }
}
