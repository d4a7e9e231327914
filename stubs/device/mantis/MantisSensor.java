/*
 * Stand-in for the Mantis X7 motion sensor, the Bluetooth LE device the app's core jobs need, which
 * can't be had here. It plays the device's side of the protocol the app's bluetooth package speaks
 * (MantisConnector, BleQueue, HDataPipe, Calibrator): it advertises a "Mantis…" name with the
 * model in manufacturer data 0x0761 ("X7"); it offers the Mantis service (data 6E400003, packet
 * format …05, sample rate …06, calibration …0A, mount …0D), battery (2A19) and device information
 * (2A24-2A27) and answers their reads; it takes the writes, notifies calibration done (…0A = 0) a
 * moment after 1 is written there, and while the data characteristic is subscribed it streams a
 * 76-byte H packet every 30 ms ('I' once format 6 is written): a counter, six 12-byte groups of
 * two samples (power, gyro X, gyro Z as 12-bit floats) with yaw and pitch, and a tick, so 12
 * samples at 400 a second, taken from the Motion it is given. fire() adds a shot to the motion: a
 * swing, a recoil and the gun coming back. Under Robolectric the test helper
 * com.velrazo.croberts.mantis.bluetooth.SensorInRange is its radio: it hands it to the shadows of
 * BluetoothAdapter, BluetoothLeScanner, BluetoothDevice and BluetoothGatt.
 */
package device.mantis;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.os.Handler;
import android.os.Looper;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

public class MantisSensor {
    /** A reading at sample n (400 a second): power in g, gyro X and Z in °/s, yaw and pitch in °. */
    public interface Motion {
        float[] at(int n);
    }

    /** How the device reaches the phone it is connected to. */
    public interface Link {
        void notify(BluetoothGattCharacteristic characteristic);
    }

    /** A steady hold: the gun still, a little vibration. */
    public static final Motion HOLD = n -> new float[] {0.1f, 0f, 0f, 0f, 0f};

    private static final String BASE = "-204D-616E-7469-732054656368";
    public static final UUID SERVICE = UUID.fromString("6E400001" + BASE);
    public static final UUID DATA = UUID.fromString("6E400003" + BASE);
    public static final UUID PACKET_FORMAT = UUID.fromString("6E400005" + BASE);
    public static final UUID SAMPLE_RATE = UUID.fromString("6E400006" + BASE);
    public static final UUID CALIBRATION = UUID.fromString("6E40000A" + BASE);
    public static final UUID MOUNT = UUID.fromString("6E40000D" + BASE);
    private static final UUID CLIENT_CONFIG = sig(0x2902);

    public final String name;
    public String serial = "X7-000417";
    public String firmware = "4";
    public int battery = 80;
    /** The last packet format, sample rate and mount bytes the app wrote. */
    public int packetFormat = 5, sampleRate = 4, mount = -1;
    public int calibrationWrites;

    private final Motion motion;
    private final List<Integer> shots = new ArrayList<>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable sender = this::send;
    private BluetoothGattCharacteristic data, calibration;
    private Link link;
    private boolean streaming, sending = true;
    private int sample, counter;

    public MantisSensor(String name, Motion motion) {
        this.name = name;
        this.motion = motion;
    }

    /** The advertisement: flags, the complete name, and manufacturer 0x0761's data, the model. */
    public byte[] advertisement() {
        byte[] id = name.getBytes(StandardCharsets.UTF_8);
        byte[] record = new byte[3 + 2 + id.length + 6];
        int i = 0;
        record[i++] = 2; record[i++] = 0x01; record[i++] = 0x06;
        record[i++] = (byte) (id.length + 1); record[i++] = 0x09;
        System.arraycopy(id, 0, record, i, id.length);
        i += id.length;
        record[i++] = 5; record[i++] = (byte) 0xFF; record[i++] = 0x61; record[i++] = 0x07;
        record[i++] = 'X'; record[i] = '7';
        return record;
    }

    /** A new connection: the services as the phone discovers them, with the values its reads get. */
    public List<BluetoothGattService> connect(Link link) {
        this.link = link;
        streaming = false;
        BluetoothGattService mantis = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        data = add(mantis, DATA, BluetoothGattCharacteristic.PROPERTY_NOTIFY, null);
        add(mantis, PACKET_FORMAT, BluetoothGattCharacteristic.PROPERTY_WRITE, null);
        add(mantis, SAMPLE_RATE, BluetoothGattCharacteristic.PROPERTY_WRITE, null);
        calibration = add(mantis, CALIBRATION, BluetoothGattCharacteristic.PROPERTY_NOTIFY
                | BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE, new byte[] {1});
        add(mantis, MOUNT, BluetoothGattCharacteristic.PROPERTY_WRITE, null);
        BluetoothGattService power = new BluetoothGattService(sig(0x180F), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        add(power, sig(0x2A19), BluetoothGattCharacteristic.PROPERTY_READ, new byte[] {(byte) battery});
        BluetoothGattService info = new BluetoothGattService(sig(0x180A), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        add(info, sig(0x2A24), BluetoothGattCharacteristic.PROPERTY_READ, text("X7"));
        add(info, sig(0x2A25), BluetoothGattCharacteristic.PROPERTY_READ, text(serial));
        add(info, sig(0x2A26), BluetoothGattCharacteristic.PROPERTY_READ, text(firmware));
        add(info, sig(0x2A27), BluetoothGattCharacteristic.PROPERTY_READ, text("2"));
        return Arrays.asList(mantis, power, info);
    }

    public void disconnected() {
        link = null;
        streaming = false;
        handler.removeCallbacksAndMessages(null);
    }

    /** A write from the phone: the characteristic holds the value written. */
    public void onWrite(BluetoothGattCharacteristic characteristic) {
        int value = characteristic.getValue()[0];
        UUID uuid = characteristic.getUuid();
        if (uuid.equals(PACKET_FORMAT)) {
            packetFormat = value;
        } else if (uuid.equals(SAMPLE_RATE)) {
            sampleRate = value;
        } else if (uuid.equals(MOUNT)) {
            mount = value;
        } else if (uuid.equals(CALIBRATION) && value == 1) {
            calibrationWrites++;
            calibration.setValue(new byte[] {1});
            handler.postDelayed(() -> {
                calibration.setValue(new byte[] {0});
                if (link != null && subscribed(calibration)) link.notify(calibration);
            }, 300);
        }
    }

    /** A write to a client configuration descriptor: the phone subscribes or unsubscribes. */
    public void onDescriptorWrite(BluetoothGattDescriptor descriptor) {
        if (descriptor.getCharacteristic() == data) {
            boolean on = subscribed(data);
            if (on && !streaming) {
                handler.removeCallbacks(sender);
                handler.postDelayed(sender, 30);
            }
            streaming = on;
        }
    }

    /** A shot from the next sample on: a 0.4 s swing, the recoil, and the gun coming back. */
    public void fire() {
        shots.add(sample);
    }

    /** Keeps the connection but sends no more packets, as a sensor that has hung. */
    public void stopSending() {
        sending = false;
    }

    public boolean isConnected() {
        return link != null;
    }

    public boolean isStreaming() {
        return streaming && sending;
    }

    private void send() {
        if (!streaming || link == null) return;
        if (sending) {
            byte[] packet = new byte[76];
            packet[0] = (byte) (packetFormat == 6 ? 'I' : 'H');
            packet[1] = (byte) counter;
            packet[74] = (byte) counter++;
            for (int g = 0; g < 6; g++) {
                float[] a = reading(sample++), b = reading(sample++);
                int at = 2 + g * 12;
                pack(packet, at, float12(a[0] * 2048), float12(a[1] * 16.384f));
                pack(packet, at + 3, float12(a[2] * 16.384f), float12(b[0] * 2048));
                pack(packet, at + 6, float12(b[1] * 16.384f), float12(b[2] * 16.384f));
                pack(packet, at + 9, angle(-b[3], Integer.parseInt(firmware) < 4 ? 360 : 180), angle(-b[4], 360));
            }
            data.setValue(packet);
            link.notify(data);
        }
        handler.postDelayed(sender, 30);
    }

    /** The motion plus each shot fired: 160 samples of swing, the recoil, then 320 back. */
    private float[] reading(int n) {
        float[] r = motion.at(n).clone();
        for (int start : shots) {
            int k = n - start;
            if (k < 0 || k >= 520) continue;
            float gyroX = 0, gyroZ = 0;
            if (k < 160) {
                gyroZ = 40f;
                gyroX = 10f;
            } else if (k < 200) {
                int j = k - 160;
                r[0] += j < RECOIL.length ? RECOIL[j] : 0f;
                gyroX = j < 10 ? 800f * (float) Math.sin(Math.PI * j / 10)
                        : j < 30 ? -400f * (float) Math.sin(Math.PI * (j - 10) / 20) : 0f;
            } else {
                gyroZ = -20f;
                gyroX = -5f;
            }
            r[1] += gyroX;
            r[2] += gyroZ;
            r[3] += turned(k, true);
            r[4] += turned(k, false);
        }
        return r;
    }

    private static final float[] RECOIL = {0.9f, 14f, 12f, 9f, 7f, 5f, 3.8f, 2.8f, 2f, 1.4f, 1f, 0.7f, 0.5f, 0.3f, 0.2f};

    /** Degrees turned k samples into a shot: yaw by the swing and the way back, pitch likewise. */
    private static float turned(int k, boolean yaw) {
        float swing = Math.min(k, 160) / 400f * (yaw ? 40f : 10f);
        float back = Math.max(0, k - 200) / 400f * (yaw ? 20f : 5f);
        return swing - back;
    }

    /** A value as the sensor's 12-bit float: 3-bit exponent, 9-bit signed mantissa (HDataPipe.decodeAngle). */
    private static int float12(float v) {
        int m = Math.round(v);
        if (m >= -256 && m <= 255) return m & 0x1FF;
        for (int e = 0; e < 7; e++) {
            float round = e == 0 ? 0f : (1 << (e - 1)) - 0.5f;
            m = Math.round((v - round) / (1 << e));
            if ((m >= 256 && m <= 511) || (m >= -512 && m <= -257)) return ((e + 1) << 9) | ((m ^ 256) & 0x1FF);
        }
        return v > 0 ? 0xEFF : 0xF00;
    }

    /** An angle as 12 bits of a full scale (0..4095 for 0..scale degrees; yaw's is 360 before firmware 4). */
    private static int angle(float degrees, int scale) {
        float a = ((degrees % scale) + scale) % scale;
        return Math.round(a / scale * 4095) & 0xFFF;
    }

    /** Two 12-bit values in three bytes: 0xABC and 0xDEF as AB CD EF. */
    private static void pack(byte[] packet, int at, int first, int second) {
        packet[at] = (byte) (first >> 4);
        packet[at + 1] = (byte) ((first << 4) | (second >> 8));
        packet[at + 2] = (byte) second;
    }

    private static boolean subscribed(BluetoothGattCharacteristic characteristic) {
        return Arrays.equals(characteristic.getDescriptor(CLIENT_CONFIG).getValue(),
                BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
    }

    private static BluetoothGattCharacteristic add(BluetoothGattService service, UUID uuid, int properties, byte[] value) {
        int permissions = BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE;
        BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(uuid, properties, permissions);
        if ((properties & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0) {
            characteristic.addDescriptor(new BluetoothGattDescriptor(CLIENT_CONFIG, permissions));
        }
        characteristic.setValue(value);
        service.addCharacteristic(characteristic);
        return characteristic;
    }

    private static byte[] text(String value) {
        return value.getBytes(StandardCharsets.UTF_8);
    }

    private static UUID sig(int id) {
        return UUID.fromString(String.format("%08X-0000-1000-8000-00805F9B34FB", id));
    }
}
