/*
 * A Robolectric shadow of BluetoothGatt that plays a band. When a callback is set, it registers
 * four services and reports the connection. It answers each characteristic write as notifications,
 * sent from its own single-thread executor. Per-address Memory keeps the pairing key, settings,
 * writes, firmware and history across connections, and static fields steer its answers in tests.
 */
package stubs.host;

import static android.bluetooth.BluetoothGattCharacteristic.PROPERTY_NOTIFY;
import static android.bluetooth.BluetoothGattCharacteristic.PROPERTY_READ;
import static android.bluetooth.BluetoothGattCharacteristic.PROPERTY_WRITE;
import static android.bluetooth.BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowBluetoothGatt;

/**
 * Stand-in for the PAMB band (a device, not rebuilt): a Robolectric shadow of BluetoothGatt that
 * connects, offers the band's services and answers its GATT protocol from notes/ble.md: commands
 * on FEE0, device information (180A), heart-rate control (180D), authentication on FEE0/0009,
 * live ECG/PPG/accelerometer packets of a generated signal, stored history chunks for a sync, and
 * a DFU transfer checked by CRC. Replies and packets come on the band's own thread, in order.
 */
@Implements(BluetoothGatt.class)
public class ShadowBand extends ShadowBluetoothGatt {
    public static final String ADDRESS = "C8:0F:10:5A:3E:21";
    public static final int CALIBRATION_A = 1100, CALIBRATION_B = 8500;
    public static final int SAMPLE_RATE = 250;

    /** What the band keeps across connections, per address. */
    public static final class Memory {
        public volatile byte[] pairedKey;
        public final Map<Integer, byte[]> settings = new ConcurrentHashMap<>();
        public final List<byte[]> writes = new ArrayList<>();
        public volatile byte[] firmware;
        public volatile String firmwareVersion = "V2.0.7.23";
        /** Offline recordings: per data type (1 activity, 3 ECG, 5 PPG) their start times in seconds. */
        public final Map<Integer, long[]> history = new HashMap<>();
        /** The battery: on the charger, and the start of its last charge in seconds (two hours back). */
        public volatile boolean charging;
        public volatile long lastCharge = System.currentTimeMillis() / 1000 - 7200;
    }

    private static final Map<String, Memory> MEMORY = new ConcurrentHashMap<>();

    /** The user taps the band when it asks for a knock. */
    public static volatile boolean knocks = true;
    /** The band answers nothing. */
    public static volatile boolean silent = false;
    /** Requests with this opcode are answered with status 0. */
    public static volatile int failing = -1;
    /** The band's battery level in percent. */
    public static volatile int battery = 80;
    /** The live stream runs this many times faster than real time (a minute's measurement in seconds). */
    public static volatile int speed = 1;
    /** The radio link corrupts one byte of a DFU image. */
    public static volatile boolean garbleDfu = false;

    public static Memory memory(String address) {
        return MEMORY.computeIfAbsent(address, a -> {
            Memory m = new Memory();
            long start = System.currentTimeMillis() / 1000 - 3600;
            m.history.put(3, new long[]{start, start + 20});
            m.history.put(5, new long[]{start});
            m.history.put(1, new long[]{start - 600});
            return m;
        });
    }

    /** Puts the knobs back and forgets every band's memory. */
    public static void reset() {
        MEMORY.clear();
        knocks = true;
        silent = false;
        failing = -1;
        garbleDfu = false;
        speed = 1;
        battery = 80;
        ShadowBandScanner.inRange = true;
    }

    /** The generated ECG in microvolts at sample i: 72 bpm with RR 800/866 ms, mild baseline wander. */
    public static double microvolts(int i) {
        double ms = i * 1000.0 / SAMPLE_RATE, c = ms % 1666, t = c < 800 ? c : c - 800;
        return wave(t, 120, 25, 150) + wave(t, 230, 10, -120) + wave(t, 250, 10, 1200) + wave(t, 270, 10, -250)
                + wave(t, 480, 40, 300) + 80 * Math.sin(2 * Math.PI * 0.3 * ms / 1000);
    }

    private static double wave(double t, double mid, double width, double height) {
        double d = (t - mid) / width;
        return height * Math.exp(-d * d / 2);
    }

    static int adc(double microvolts) {
        return (int) Math.round(microvolts * CALIBRATION_A / 1000 + CALIBRATION_B) & 0x7fff;
    }

    @RealObject private BluetoothGatt gatt;
    private final Set<UUID> notifying = ConcurrentHashMap.newKeySet();
    private ScheduledExecutorService radio;
    private ScheduledFuture<?> stream;
    private int streamType, seq, sample;
    private byte[] pendingKey;
    private int dfuLength = -1;
    private boolean dfuVerified;
    private final ByteArrayOutputStream dfuImage = new ByteArrayOutputStream();
    private byte[] historyChunk;
    private long historyStart;

    private static UUID base(String s) {
        return UUID.fromString("0000" + s + "-0000-1000-8000-00805f9b34fb");
    }

    private static UUID vendor(String s) {
        return UUID.fromString("0000" + s + "-0000-3512-2118-0009af100700");
    }

    private String address() {
        return gatt.getDevice().getAddress();
    }

    /** The phone's stack reports the connection once connectGatt has returned. */
    @Override
    public void setGattCallback(BluetoothGattCallback callback) {
        super.setGattCallback(callback);
        if (callback == null) {
            return;
        }
        addDiscoverableService(service(base("fee0"), vendor("0001"), PROPERTY_WRITE | PROPERTY_NOTIFY, vendor("0002"), PROPERTY_NOTIFY,
                vendor("0003"), PROPERTY_WRITE | PROPERTY_NOTIFY, vendor("0004"), PROPERTY_WRITE | PROPERTY_NOTIFY,
                vendor("0005"), PROPERTY_NOTIFY, vendor("0006"), PROPERTY_READ | PROPERTY_NOTIFY, vendor("0008"), PROPERTY_WRITE,
                vendor("0009"), PROPERTY_WRITE | PROPERTY_NOTIFY, base("2a2b"), PROPERTY_WRITE));
        addDiscoverableService(service(base("180d"), base("2a39"), PROPERTY_WRITE));
        addDiscoverableService(service(base("180a"), base("2a23"), PROPERTY_READ, base("2a27"), PROPERTY_READ,
                base("2a28"), PROPERTY_READ, base("2a50"), PROPERTY_READ));
        addDiscoverableService(service(vendor("1530"), vendor("1531"), PROPERTY_WRITE | PROPERTY_NOTIFY,
                vendor("1532"), PROPERTY_WRITE | PROPERTY_WRITE_NO_RESPONSE));
        radio = Executors.newSingleThreadScheduledExecutor();
        new Handler(Looper.getMainLooper()).post(() -> notifyConnection(address()));
    }

    private BluetoothGattService service(UUID uuid, Object... characteristics) {
        BluetoothGattService service = new BluetoothGattService(uuid, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        for (int i = 0; i < characteristics.length; i += 2) {
            int properties = (Integer) characteristics[i + 1];
            BluetoothGattCharacteristic ch = new BluetoothGattCharacteristic((UUID) characteristics[i], properties, 0);
            if ((properties & PROPERTY_NOTIFY) != 0) {
                ch.addDescriptor(new BluetoothGattDescriptor(base("2902"), 0));
                allowCharacteristicNotification(ch);
            }
            service.addCharacteristic(ch);
        }
        return service;
    }

    private void setValues() {
        value(base("180a"), base("2a23"), new byte[]{0x12, 0x34, 0x56, (byte) 0xfe, (byte) 0xff, 0x5a, 0x3e, 0x21});
        value(base("180a"), base("2a27"), "V7.1.3".getBytes());
        value(base("180a"), base("2a28"), memory(address()).firmwareVersion.getBytes());
        value(base("180a"), base("2a50"), new byte[]{1, 0x57, 0x01, 0x20, 0x00, 0x13, 0x00});
        // flags 1 and 4: the charging byte and the last charge's time
        Memory memory = memory(address());
        byte[] t = bandTime(memory.lastCharge);
        value(base("fee0"), vendor("0006"), new byte[]{5, (byte) battery, (byte) (memory.charging ? 1 : 0),
                t[0], t[1], t[2], t[3], t[4], t[5], t[6], t[7]});
    }

    /** A time as the band writes it: year (LE16), month, day, hour, minute, second in its zone, the zone in quarter hours. */
    private static byte[] bandTime(long seconds) {
        int zone = TimeZone.getDefault().getRawOffset() / 900_000;
        Calendar at = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
        at.setTimeInMillis((seconds + zone * 900L) * 1000);
        int year = at.get(Calendar.YEAR);
        return new byte[]{(byte) year, (byte) (year >> 8), (byte) (at.get(Calendar.MONTH) + 1), (byte) at.get(Calendar.DAY_OF_MONTH),
                (byte) at.get(Calendar.HOUR_OF_DAY), (byte) at.get(Calendar.MINUTE), (byte) at.get(Calendar.SECOND), (byte) zone};
    }

    private void value(UUID service, UUID characteristic, byte[] value) {
        gatt.getService(service).getCharacteristic(characteristic).setValue(value);
    }

    @Implementation
    @Override
    protected boolean discoverServices() {
        boolean found = super.discoverServices();
        setValues();
        return found;
    }

    @Implementation
    @Override
    protected boolean setCharacteristicNotification(BluetoothGattCharacteristic ch, boolean enable) {
        // Notifications start as soon as this is enabled. A real peripheral sends them only after
        // the phone also writes the characteristic's 2902 client configuration descriptor, but
        // this stub needs no descriptor write.
        if (enable) {
            notifying.add(ch.getUuid());
        } else {
            notifying.remove(ch.getUuid());
        }
        return super.setCharacteristicNotification(ch, enable);
    }

    @Implementation
    @Override
    protected void close() {
        // Besides what BluetoothGatt.close does, this cancels any live stream and shuts down the
        // radio executor.
        super.close();
        stopStream();
        if (radio != null) {
            radio.shutdown();
        }
    }

    @Implementation
    @Override
    protected boolean writeCharacteristic(BluetoothGattCharacteristic ch) {
        byte[] value = ch.getValue().clone();
        if (!super.writeCharacteristic(ch)) {
            return false;
        }
        Memory memory = memory(address());
        synchronized (memory.writes) {
            memory.writes.add(value);
        }
        radio.execute(() -> receive(ch, value));
        return true;
    }

    /** Sends a notification if the phone listens to it and the link is up. */
    private void send(BluetoothGattCharacteristic ch, byte... value) {
        if (!notifying.contains(ch.getUuid()) || !isConnected()) {
            return;
        }
        ch.setValue(value);
        getGattCallback().onCharacteristicChanged(gatt, ch);
    }

    private void reply(BluetoothGattCharacteristic ch, int opcode, int... more) {
        if (silent) {
            return;
        }
        if (opcode == failing) {
            send(ch, (byte) 0x10, (byte) opcode, (byte) 0);
            return;
        }
        byte[] r = new byte[2 + Math.max(1, more.length)];
        r[0] = 0x10;
        r[1] = (byte) opcode;
        r[2] = 1;
        for (int i = 0; i < more.length; i++) {
            r[2 + i] = (byte) more[i];
        }
        send(ch, r);
    }

    private BluetoothGattCharacteristic fee0(String uuid) {
        return gatt.getService(base("fee0")).getCharacteristic(vendor(uuid));
    }

    private void receive(BluetoothGattCharacteristic ch, byte[] v) {
        Memory memory = memory(address());
        String id = ch.getUuid().toString().substring(4, 8);
        int op = v.length > 0 ? v[0] & 0xff : -1;
        switch (id) {
            case "0001": // stream control
                if (op == 1) {
                    streamType = v[1];
                    reply(ch, 1);
                } else if (op == 2) {
                    startStream();
                } else if (op == 3) {
                    stopStream();
                    reply(ch, 2);
                    reply(ch, 3);
                }
                break;
            case "0003": // commands
                if (op == 6) {
                    memory.settings.put(v[1] & 0xff, Arrays.copyOfRange(v, 3, v.length));
                    reply(ch, 6, v[1], 0, 1);
                } else if (op == 0x0c) {
                    reply(ch, 0x0c, 1, 3, 2, 1);
                } else if (op == 0x0e) {
                    int a = CALIBRATION_A, b = CALIBRATION_B;
                    reply(ch, 0x0e, 1, a, a >> 8, a >> 16, a >> 24, b, b >> 8, b >> 16, b >> 24);
                } else if (op == 0x0f) {
                    memory.settings.put(0x0f, Arrays.copyOfRange(v, 1, v.length));
                    reply(ch, 8);
                }
                break;
            case "0004":
                history(memory, ch, op, v);
                break;
            case "0009":
                authenticate(memory, ch, op, v);
                break;
            case "1531":
                dfuControl(memory, ch, op, v);
                break;
            case "1532":
                if (dfuLength >= 0) {
                    if (garbleDfu && dfuImage.size() == 0) {
                        v[0] ^= 0x55;
                    }
                    dfuImage.write(v, 0, v.length);
                }
                break;
            default: // 0008 settings, 2a2b time, 2a39 heart-rate control: no reply
                if (id.equals("0008") && v.length > 0) {
                    memory.settings.put(0x100 + op, Arrays.copyOfRange(v, 3, v.length));
                }
        }
    }

    private void authenticate(Memory memory, BluetoothGattCharacteristic ch, int op, byte[] v) {
        byte[] key = Arrays.copyOfRange(v, 1, v.length);
        if (op == 1) {
            reply(ch, 1);
        } else if (op == 2) {
            pendingKey = key;
            reply(ch, 2);
            if (knocks) {
                memory.pairedKey = pendingKey;
            }
            reply(ch, 3, knocks ? 1 : 0);
        } else if (op == 4) {
            boolean known = memory.pairedKey != null && MessageDigest.isEqual(memory.pairedKey, key);
            reply(ch, 4, known ? 1 : 0);
        }
    }

    private void dfuControl(Memory memory, BluetoothGattCharacteristic ch, int op, byte[] v) {
        if (op == 1) {
            dfuLength = (v[1] & 0xff) | (v[2] & 0xff) << 8 | (v[3] & 0xff) << 16;
            dfuImage.reset();
            dfuVerified = false;
            reply(ch, 1);
        } else if (op == 0 && dfuImage.size() == dfuLength) {
            reply(ch, 3);
        } else if (op == 4) {
            byte[] image = dfuImage.toByteArray();
            int crc = crc16(image);
            dfuVerified = image.length == dfuLength && v[1] == (byte) crc && v[2] == (byte) (crc >> 8);
            if (dfuVerified) {
                memory.firmware = image;
            }
            reply(ch, 4, dfuVerified ? 1 : 0);
        } else if (op == 5) {
            reply(ch, 5, dfuVerified ? 1 : 0);
        }
    }

    /** CRC-16/CCITT-FALSE, as the band's bootloader checks an image. */
    static int crc16(byte[] data) {
        int crc = 0xffff;
        for (byte b : data) {
            crc ^= (b & 0xff) << 8;
            for (int i = 0; i < 8; i++) {
                crc = (crc & 0x8000) != 0 ? (crc << 1) ^ 0x1021 : crc << 1;
            }
        }
        return crc & 0xffff;
    }

    /** The history sync of notes/ble.md 2.2: each stored recording is 10 s of LE16 samples, or 10 minutes of activity. */
    private void history(Memory memory, BluetoothGattCharacteristic ch, int op, byte[] v) {
        if (op == 1) {
            Calendar asked = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
            asked.clear();
            asked.set((v[2] & 0xff) | (v[3] & 0xff) << 8, v[4] - 1, v[5], v[6], v[7], v[8]);
            long from = asked.getTimeInMillis() / 1000 - v[9] * 900L;
            boolean activity = v[1] == 1;
            historyChunk = null;
            for (long start : memory.history.getOrDefault((int) v[1], new long[0])) {
                if (start > from) {
                    historyStart = start;
                    if (activity) {
                        // per minute: category, intensity, steps, heart rate
                        historyChunk = new byte[10 * 4];
                        for (int i = 0; i < historyChunk.length; i += 4) {
                            historyChunk[i] = 1;
                            historyChunk[i + 1] = 20;
                            historyChunk[i + 2] = (byte) (60 + i);
                            historyChunk[i + 3] = 72;
                        }
                        break;
                    }
                    historyChunk = new byte[10 * SAMPLE_RATE * 2];
                    for (int i = 0; i < historyChunk.length / 2; i++) {
                        int s = v[1] == 3 ? adc(microvolts(i)) : ppg(i);
                        historyChunk[2 * i] = (byte) s;
                        historyChunk[2 * i + 1] = (byte) (s >> 8);
                    }
                    break;
                }
            }
            // activity lengths count minutes of 4 bytes, the others bytes
            int len = historyChunk == null ? 0 : activity ? historyChunk.length / 4 : historyChunk.length;
            byte[] t = bandTime(historyChunk == null ? from : historyStart);
            reply(ch, 1, 1, len, len >> 8, len >> 16, len >> 24, t[0], t[1], t[2], t[3], t[4], t[5], t[6], t[7]);
        } else if (op == 2 && historyChunk != null) {
            for (int i = 0; i < historyChunk.length; i += 19) {
                byte[] packet = new byte[1 + Math.min(19, historyChunk.length - i)];
                packet[0] = (byte) (i / 19);
                System.arraycopy(historyChunk, i, packet, 1, packet.length - 1);
                send(fee0("0005"), packet);
            }
            reply(ch, 2);
        } else if (op == 3) {
            reply(ch, 3);
        }
    }

    static int ppg(int i) {
        return (int) (2000 + 300 * Math.sin(2 * Math.PI * 1.2 * i / SAMPLE_RATE));
    }

    /** Live packets on 0002 about every 36 ms: 9 ECG samples, 9 PPG values, 1 accelerometer sample. */
    private void startStream() {
        stopStream();
        seq = 0;
        stream = radio.scheduleAtFixedRate(() -> {
            for (int round = 0; round < speed; round++) {
                streamRound();
            }
        }, 200, 36, TimeUnit.MILLISECONDS); // the sensors start sampling shortly after the request
    }

    private void streamRound() {
        BluetoothGattCharacteristic data = fee0("0002");
        if ((streamType & 4) != 0) {
            send(data, packet(4, 9, i -> adc(microvolts(sample + i))));
        }
        if ((streamType & 2) != 0) {
            send(data, packet(2, 9, i -> ppg(sample + i)));
        }
        if ((streamType & 1) != 0) {
            double phase = 2 * Math.PI * sample / SAMPLE_RATE;
            int[] xyz = {(int) (80 * Math.sin(phase)), (int) (60 * Math.cos(phase)), 1000};
            send(data, packet(1, 3, i -> xyz[i]));
        }
        sample += 9;
    }

    private byte[] packet(int type, int count, java.util.function.IntUnaryOperator value) {
        byte[] p = new byte[2 + 2 * count];
        p[0] = (byte) type;
        p[1] = (byte) seq++;
        for (int i = 0; i < count; i++) {
            int s = value.applyAsInt(i);
            p[2 + 2 * i] = (byte) s;
            p[3 + 2 * i] = (byte) (s >> 8);
        }
        return p;
    }

    private void stopStream() {
        if (stream != null) {
            stream.cancel(false);
            stream = null;
        }
    }
}
