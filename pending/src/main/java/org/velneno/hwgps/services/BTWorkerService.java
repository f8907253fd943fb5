/*
 * Runs as an Android foreground service. onCreate posts a notification and goes foreground. On the
 * first start with the adapter enabled, onStartCommand checks Bluetooth and location permissions,
 * registers a broadcast receiver, builds the BLE scanner and starts a background task.
 * sendOtaFirmware drives a firmware transfer over gattClient: it writes a start command, 512-byte
 * packets and an end command to the OTA service's characteristics, and waits on ackQueue and
 * otaAckQueue for acknowledgement bytes equal to 9. It pauses around progress-dialog work and
 * resumes through its continuation's fields, so it saves every local it needs after a pause there
 * first. The static helpers post a JSON request, format bytes, reorder a long's bytes and send a
 * flag broadcast.
 */
package org.velneno.hwgps.services;

import C2.r_2;

import G2.c_2;

import J1.d;
import J1.n_2;

import J2.f_2;
import J2.g;

import K2.a_2;

import L1.i_2;
import L1.j_2;

import X1.e_2;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.LocationManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import androidx.lifecycle.Q_2;

import j2.m_2;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.TimeUnit;

import n2.b_2;
import n2.o_2;
import n2.q_2;
import n2.s_2;
import n2.t_2;

import org.velneno.hwgps.model.DeviceHttpRequest;
import org.velneno.hwgps.model.DeviceHttpResponse;

import r2.h_2;

import z1.l_2;

/**
 * Foreground service that talks to the device over Bluetooth LE and sends
 * firmware to it.
 */
@TargetApi(Build.VERSION_CODES.O)
public final class BTWorkerService extends Service {
    /**
     * Becomes true on the first start command that finds Bluetooth enabled. While it is true,
     * onStartCommand skips permission reporting, receiver registration, scanner creation and the
     * background task.
     */
    public static boolean serviceStarted;
    public static boolean scanActive;
    public static boolean otaActive;

    /**
     * May be null. Every use below checks it first and, if it is null, calls e_2.h with a message
     * and then executes throw null, which raises a NullPointerException.
     */
    public n_2 gattClient;
    /**
     * Created by onStartCommand during first setup, with the device listener and a main-looper
     * Handler, and null until then.
     */
    public d bleScanner;

    /** Acknowledgements from the device; a first byte of 9 means success. */
    public final SynchronousQueue ackQueue = new SynchronousQueue();

    /** Acknowledgements polled every 200 packets during a firmware transfer. */
    public final SynchronousQueue otaAckQueue = new SynchronousQueue();

    /**
     * Each UUID here is parsed once per instance from the string a_2.a returns. UUID.fromString
     * throws IllegalArgumentException for text not in UUID form, which would fail construction of
     * the service.
     */
    public final UUID primaryServiceUuid = UUID.fromString(a_2.a(-57515286614588L));

    /** GATT service used for firmware transfers. */
    public final UUID otaServiceUuid = UUID.fromString(a_2.a(-57631250731580L));

    /** Characteristic that receives the start and end commands. */
    public final UUID controlCharUuid = UUID.fromString(a_2.a(-57180279165500L));

    /** Characteristic that receives the firmware packets. */
    public final UUID dataCharUuid = UUID.fromString(a_2.a(-57433682235964L));

    /**
     * Looked up in the OTA service only when sendOtaFirmware receives a progress dialog. That
     * characteristic is passed to k with false, while the control and data characteristics are
     * passed with true.
     */
    public final UUID statusCharUuid = UUID.fromString(a_2.a(-58116582036028L));

    public final UUID extraCharUuid1 = UUID.fromString(a_2.a(-58232546153020L));

    public final UUID extraCharUuid2 = UUID.fromString(a_2.a(-57919013540412L));

    public final UUID extraCharUuid3 = UUID.fromString(a_2.a(-58584733471292L));

    public final UUID extraCharUuid4 = UUID.fromString(a_2.a(-58717877457468L));

    /** Passed to the request builder of device requests. */
    public final String authToken = a_2.a(-58284085760572L);

    /** Configuration whose values are sent with device requests. */
    public static final c_2 defaultConfig;

    static {
        // As initialized here, a and c are null, so postDeviceRequest puts nulls into those
        // request fields. d and e start false and f starts at -1.
        c_2 config = new c_2();
        config.a = null;
        config.b = null;
        config.c = null;
        config.d = false;
        config.e = false;
        config.f = -1;
        defaultConfig = config;
    }

    /**
     * Converts a long value into its bytes in little-endian order.
     *
     * @param value The long to convert.
     * @return A list of integers holding the bytes of the value.
     */
    public static final List longToByteList(BTWorkerService service, long value) {
        // putLong writes big-endian, so value 1 gives bytes 0,0,0,0,0,0,0,1, and the reversal
        // below turns that into 1,0,0,0,0,0,0,0.
        ByteBuffer buf = ByteBuffer.allocate(8);
        buf.putLong(value);
        byte[] byteArr = buf.array();
        e_2.d(byteArr, a_2.a(-60401504637500L));
        ArrayList list = new ArrayList<>(byteArr.length);
        for (byte item : byteArr) {
            // Each byte is widened as a signed value, so a byte 0xFF is stored as -1, not 255.
            list.add(Integer.valueOf(item));
        }
        List result;
        // Eight bytes always go into the list, so the reversing branch is the one taken and the
        // single-element branch never runs for this input.
        if (list.size() <= 1) {
            result = i_2.m0(list);
        } else {
            result = i_2.n0(list);
            Collections.reverse(result);
        }
        return result;
    }

    /** Posts a device request and parses the device response. */
    public static final DeviceHttpResponse postDeviceRequest(BTWorkerService service) throws Exception {
        // A new o_2 client is built on each call. The service argument is read only for its
        // authToken.
        o_2 client = new o_2();
        List fields = j_2.f0(new String[]{a_2.a(-54199571862076L), a_2.a(-54165212123708L)});
        c_2 config = BTWorkerService.defaultConfig;
        // Serializes to JSON with l_2 a DeviceHttpRequest made from a fixed string, the a and c
        // fields of defaultConfig, and the two-entry field list.
        String json = new l_2().d(new DeviceHttpRequest(a_2.a(-54255406436924L), config.a, config.c, fields));
        e_2.b(json);
        byte[] body = json.getBytes(e2.a_2.a);
        e_2.d(body, a_2.a(-54268291338812L));
        String mediaTypeText = a_2.a(-54328420880956L);
        n2.n_2 mediaType = null;
        try {
            mediaType = N0.a_2.r(mediaTypeText);
        } catch (IllegalArgumentException e) {
            // an unparsable media type is sent as none
        }
        q_2 requestBody = b_2.c(body, mediaType, 6);
        Q_2 requestBuilder = new Q_2();
        requestBuilder.e(service.authToken);
        requestBuilder.d("POST", requestBody);
        I0.d request = requestBuilder.a();
        try {
            // The status check sits inside this try, so the exception it throws is caught below
            // and rewrapped. For a 404, the inner message is built from response.c and 404, and
            // the final message is the catch's prefix followed by that text.
            s_2 response = new h_2(client, request).c();
            int code = response.d;
            // Only codes 200 to 299 pass: 204 is accepted, 300 is not.
            if (!(200 <= code && code < 300)) {
                response.close();
                throw new Exception(a_2.a(-54392845390396L) + response.c + a_2.a(-54358485652028L) + code);
            }
            l_2 parser = new l_2();
            t_2 responseBody = response.g;
            // A null response body hands null to the parser instead of failing at this point.
            return (DeviceHttpResponse) parser.b(responseBody != null ? responseBody.i() : null);
        } catch (Exception e) {
            throw new Exception(a_2.a(-53933283889724L) + e.getMessage());
        }
    }

    /** Sends a local broadcast carrying the given flag set to true. */
    public static final void sendBroadcastFlag(BTWorkerService service, String flag) {
        Intent intent = new Intent(a_2.a(-55732875186748L)).putExtra(flag, true);
        e_2.d(intent, a_2.a(-56377120281148L));
        // Sent through c0.c_2 for the application context, the same helper onStartCommand uses to
        // register its receiver.
        c0.c_2.a(service.getApplicationContext()).c(intent);
    }

    /** Formats each byte and joins them with a separator. */
    public static final String bytesToHex(BTWorkerService service, byte[] bytes) throws IOException {
        // The separator goes before every byte except the first, so bytes {1,2,3} give f(1), sep,
        // f(2), sep, f(3), where f is the format applied below. An empty array gives an empty
        // string.
        String separator = a_2.a(-60337080128060L);
        StringBuilder builder = new StringBuilder();
        builder.append("");
        int count = 0;
        for (byte value : bytes) {
            if (++count > 1) {
                builder.append(separator);
            }
            Byte boxed = value;
            // Each byte is boxed and formatted on its own with the same pattern, using
            // String.format's default format locale.
            String formatted = String.format(a_2.a(-56755077403196L), Arrays.copyOf(new Object[]{boxed}, 1));
            builder.append(formatted);
        }
        builder.append("");
        return builder.toString();
    }

    /**
     * Sends the firmware to the device in 512-byte packets and resolves to TRUE on
     * success or FALSE on error. Written as a coroutine state machine: labels 1 to 4
     * resume after a dialog update on the main thread.
     */
    public final Object sendOtaFirmware(byte[] firmwareBytes, G2.a_2 otaCmd, G2.a_2 otaEnd, boolean afterAck,
                                        ProgressDialog progressDialog, P1.b_2 completion) {
        f_2 continuation;
        // A completion that is already an f_2 with the sign bit of s set is this method's own
        // continuation being resumed. Clearing the bit restores the saved label. Any other
        // completion gets a fresh f_2 that starts at label 0.
        if (completion instanceof f_2 && (((f_2) completion).s & Integer.MIN_VALUE) != 0) {
            continuation = (f_2) completion;
            continuation.s -= Integer.MIN_VALUE;
        } else {
            continuation = new f_2(this, completion);
        }

        // On a resume, q holds the value produced by the step that just finished. Each case passes
        // it to N0.a_2.S before going on.
        Object result = continuation.q;
        O1.a_2 suspended = O1.a_2.COROUTINE_SUSPENDED;

        // Every local is declared up front because each case refills them from the continuation
        // before control rejoins the shared loop and the exit paths.
        BTWorkerService service = null;
        BluetoothGattCharacteristic controlChar = null;
        BluetoothGattCharacteristic dataChar = null;
        byte[] bytes = null;
        G2.a_2 startCmd = null;
        G2.a_2 endCmd = null;
        boolean withResponse = false;
        ProgressDialog dialog = null;
        ByteArrayInputStream inputStream = null;
        byte[] buffer = null;
        int packetSize = 0;
        int totalPackets = 0;
        int packetIndex = 0;
        Boolean success = null;
        Throwable fatal = null;

        // The labelled blocks choose the exit. Breaking completed returns success, breaking failed
        // returns FALSE, and breaking crashed rethrows fatal. Each exit first releases the control
        // and data characteristics.
        completed:
        {
            failed:
            {
                crashed:
                {
                    Exception error = null;
                    // Leaving transfer means the transfer stopped. Every break out of it comes
                    // from a catch, so exactly one of error (an Exception) or fatal (any other
                    // Throwable) is set there.
                    transfer:
                    {
                        // Label 0 is the first call. Label 1 resumes mid-transfer after a progress
                        // update. Labels 2, 3 and 4 resume after the dialog is dismissed on the
                        // success, error and fatal paths.
                        switch (continuation.s) {
                            case 0: {
                                N0.a_2.S(result);
                                n_2 gatt = gattClient;
                                if (gatt == null) {
                                    e_2.h(a_2.a(-60349965029948L));
                                    throw null;
                                }
                                // Both characteristics are looked up before the try, so a failure
                                // in these calls bypasses the transfer's handlers and propagates
                                // directly.
                                controlChar = gatt.e(otaServiceUuid, controlCharUuid);
                                gatt = gattClient;
                                if (gatt == null) {
                                    e_2.h(a_2.a(-59989187777084L));
                                    throw null;
                                }
                                dataChar = gatt.e(otaServiceUuid, dataCharUuid);
                                service = this;
                                bytes = firmwareBytes;
                                startCmd = otaCmd;
                                endCmd = otaEnd;
                                withResponse = afterAck;
                                dialog = progressDialog;
                                try {
                                    gatt = gattClient;
                                    if (gatt == null) {
                                        e_2.h(a_2.a(-60040727384636L));
                                        throw null;
                                    }
                                    e_2.b(controlChar);
                                    // The control and data characteristics are passed to k with
                                    // true here, and every exit passes them back with false.
                                    gatt.k(controlChar, true);
                                    gatt = gattClient;
                                    if (gatt == null) {
                                        e_2.h(a_2.a(-60092266992188L));
                                        throw null;
                                    }
                                    e_2.b(dataChar);
                                    gatt.k(dataChar, true);
                                    gatt = gattClient;
                                    if (gatt == null) {
                                        e_2.h(a_2.a(-60143806599740L));
                                        throw null;
                                    }
                                    // The start command is one byte, the ordinal of otaCmd,
                                    // written to the control characteristic with 1 as the last
                                    // argument.
                                    gatt.l(otaServiceUuid, controlCharUuid, new byte[]{(byte) otaCmd.ordinal()}, 1);
                                    if (progressDialog != null) {
                                        gatt = gattClient;
                                        if (gatt == null) {
                                            e_2.h(a_2.a(-60882540974652L));
                                            throw null;
                                        }
                                        BluetoothGattCharacteristic statusChar = gatt.e(otaServiceUuid, statusCharUuid);
                                        gatt = gattClient;
                                        if (gatt == null) {
                                            e_2.h(a_2.a(-60934080582204L));
                                            throw null;
                                        }
                                        e_2.b(statusChar);
                                        gatt.k(statusChar, false);
                                    }
                                    // Waits up to 10 seconds for the reply to the start command.
                                    // On timeout poll returns null, and indexing it throws a
                                    // NullPointerException. The catch below sends that to the
                                    // error path, the same as a first byte other than 9.
                                    if (((byte[]) ackQueue.poll(10L, TimeUnit.SECONDS))[0] != (byte) 9) {
                                        throw new IllegalArgumentException(a_2.a(-60985620189756L));
                                    }
                                    inputStream = new ByteArrayInputStream(firmwareBytes);
                                    // Integer division counts only full packets. 1300 bytes gives
                                    // 2 packets of 512, and the 276 left over are written after
                                    // the loop. Fewer than 512 bytes gives 0, and the whole image
                                    // goes in that final write.
                                    totalPackets = firmwareBytes.length / 512;
                                    buffer = new byte[512];
                                    packetSize = 512;
                                    packetIndex = 0;
                                } catch (Exception e) {
                                    error = e;
                                    break transfer;
                                } catch (Throwable t) {
                                    fatal = t;
                                    break transfer;
                                }
                                // Falls through to the packet loop with packetIndex at 0.
                                break;
                            }
                            case 1: {
                                packetIndex = continuation.p;
                                totalPackets = continuation.o;
                                packetSize = continuation.n;
                                withResponse = continuation.m;
                                buffer = continuation.l;
                                inputStream = continuation.k;
                                dataChar = continuation.j;
                                controlChar = continuation.i;
                                dialog = continuation.h;
                                endCmd = (G2.a_2) continuation.g;
                                startCmd = (G2.a_2) continuation.f;
                                bytes = (byte[]) continuation.e;
                                service = continuation.d;
                                try {
                                    N0.a_2.S(result);
                                } catch (Exception e) {
                                    error = e;
                                    break transfer;
                                } catch (Throwable t) {
                                    fatal = t;
                                    break transfer;
                                }
                                // The suspension returned before the loop's own increment ran, so
                                // the packet already sent is counted here before the loop
                                // continues.
                                packetIndex++;
                                break;
                            }
                            case 2: {
                                // Restores only what the success exit reads, then leaves through
                                // completed to return the saved success value.
                                success = (Boolean) continuation.g;
                                dataChar = (BluetoothGattCharacteristic) continuation.f;
                                controlChar = (BluetoothGattCharacteristic) continuation.e;
                                service = continuation.d;
                                N0.a_2.S(result);
                                break completed;
                            }
                            case 3: {
                                dataChar = (BluetoothGattCharacteristic) continuation.f;
                                controlChar = (BluetoothGattCharacteristic) continuation.e;
                                service = continuation.d;
                                N0.a_2.S(result);
                                break failed;
                            }
                            case 4: {
                                // The throwable saved before suspending is restored so the crashed
                                // exit can rethrow it.
                                fatal = (Throwable) continuation.g;
                                dataChar = (BluetoothGattCharacteristic) continuation.f;
                                controlChar = (BluetoothGattCharacteristic) continuation.e;
                                service = continuation.d;
                                N0.a_2.S(result);
                                break crashed;
                            }
                            default:
                                // Any other label is a state this method never stores in s.
                                throw new IllegalStateException(a_2.a(-53443657617980L));
                        }

                        while (true) {
                            // The loop ends once every full packet is sent. The remainder and the
                            // end command follow.
                            if (packetIndex >= totalPackets) {
                                try {
                                    // For 1300 bytes, 1300 - 2 * 512 = 276. For exactly 1024 bytes
                                    // it is 0, and no short packet is written.
                                    int remaining = bytes.length - totalPackets * packetSize;
                                    if (remaining > 0) {
                                        byte[] lastPacket = new byte[remaining];
                                        // The stream has already handed out totalPackets * 512
                                        // bytes, so this read takes the tail of the image.
                                        inputStream.read(lastPacket, 0, remaining);
                                        n_2 gatt = service.gattClient;
                                        if (gatt == null) {
                                            e_2.h(a_2.a(-61453771625020L));
                                            throw null;
                                        }
                                        gatt.l(service.otaServiceUuid, service.dataCharUuid, lastPacket,
                                                withResponse ? 1 : 2);
                                    }
                                    n_2 gatt = service.gattClient;
                                    if (gatt == null) {
                                        e_2.h(a_2.a(-61505311232572L));
                                        throw null;
                                    }
                                    // The end command is one byte, endCmd's ordinal, written to
                                    // the control characteristic. Like the start command, it must
                                    // be answered with 9 within 10 seconds.
                                    gatt.l(service.otaServiceUuid, service.controlCharUuid,
                                            new byte[]{(byte) endCmd.ordinal()}, 1);
                                    if (((byte[]) service.ackQueue.poll(10L, TimeUnit.SECONDS))[0] != (byte) 9) {
                                        throw new IllegalArgumentException(a_2.a(-61144533979708L));
                                    }
                                    // success is set only after the end acknowledgement. Any
                                    // failure before this leaves it null and takes the error path.
                                    success = Boolean.TRUE;
                                } catch (Exception e) {
                                    error = e;
                                    break transfer;
                                } catch (Throwable t) {
                                    fatal = t;
                                    break transfer;
                                }
                                // Case 2 reads back only d, e, f and g, so the slots for the
                                // dialog, stream and buffer are cleared before suspending.
                                if (dialog != null) {
                                    J2.h_2 dismissTask = new J2.h_2(dialog, null);
                                    continuation.d = service;
                                    continuation.e = controlChar;
                                    continuation.f = dataChar;
                                    continuation.g = success;
                                    continuation.h = null;
                                    continuation.i = null;
                                    continuation.j = null;
                                    continuation.k = null;
                                    continuation.l = null;
                                    continuation.s = 2;
                                    // If the call returns the suspended marker, the method returns
                                    // it now and is re-entered at label 2. Otherwise it goes
                                    // straight to the success exit.
                                    if (f2.s_2.o(m_2.a, dismissTask, continuation) == suspended) {
                                        return suspended;
                                    }
                                }
                                break completed;
                            }

                            try {
                                System.out.println(a_2.a(-60483109016124L) + (packetIndex + 1) + '/' + totalPackets
                                        + a_2.a(-60564713394748L));
                                // This read fills the buffer completely, because the loop body
                                // runs only for indexes below totalPackets, which leaves at least
                                // 512 bytes in the stream.
                                inputStream.read(buffer, 0, packetSize);
                                n_2 gatt = service.gattClient;
                                if (gatt == null) {
                                    e_2.h(a_2.a(-60667792609852L));
                                    throw null;
                                }
                                // The same buffer is written for every packet and overwritten by
                                // the next read.
                                gatt.l(service.otaServiceUuid, service.dataCharUuid, buffer, withResponse ? 1 : 2);
                                // The flow check happens at indexes 0, 200, 400 and so on, and
                                // only when the start command is OTA_REQUEST. Index 0 means it
                                // also waits right after the first packet.
                                if (packetIndex % 200 == 0 && startCmd == G2.a_2.OTA_REQUEST) {
                                    System.out.println(packetIndex + a_2.a(-60719332217404L));
                                    // Replies here come through otaAckQueue, not ackQueue. A
                                    // timeout behaves the same way as for the start command: null,
                                    // then an exception that leads to the error path.
                                    if (((byte[]) service.otaAckQueue.poll(10L, TimeUnit.SECONDS))[0] != (byte) 9) {
                                        throw new IllegalArgumentException(a_2.a(-61406526984764L));
                                    }
                                    if (dialog != null) {
                                        // Every local is saved because case 1 resumes inside the
                                        // loop and needs all of them, including the stream
                                        // position held by inputStream.
                                        g progressTask = new g(dialog, packetIndex, totalPackets, null);
                                        continuation.d = service;
                                        continuation.e = bytes;
                                        continuation.f = startCmd;
                                        continuation.g = endCmd;
                                        continuation.h = dialog;
                                        continuation.i = controlChar;
                                        continuation.j = dataChar;
                                        continuation.k = inputStream;
                                        continuation.l = buffer;
                                        continuation.m = withResponse;
                                        continuation.n = packetSize;
                                        continuation.o = totalPackets;
                                        continuation.p = packetIndex;
                                        continuation.s = 1;
                                        if (f2.s_2.o(m_2.a, progressTask, continuation) == suspended) {
                                            return suspended;
                                        }
                                    }
                                }
                            } catch (Exception e) {
                                error = e;
                                break transfer;
                            } catch (Throwable t) {
                                fatal = t;
                                break transfer;
                            }
                            // Reached when no suspension happened, either because the index is not
                            // a check point or because no dialog was given.
                            packetIndex++;
                        }
                    }

                    // An ordinary Exception is only printed. If printing itself throws, that
                    // throwable becomes fatal and takes the crash path instead.
                    if (fatal == null) {
                        try {
                            error.printStackTrace();
                        } catch (Throwable t) {
                            fatal = t;
                        }
                    }
                    if (fatal == null) {
                        if (dialog != null) {
                            J2.h_2 dismissTask = new J2.h_2(dialog, null);
                            continuation.d = service;
                            continuation.e = controlChar;
                            continuation.f = dataChar;
                            continuation.g = null;
                            continuation.h = null;
                            continuation.i = null;
                            continuation.j = null;
                            continuation.k = null;
                            continuation.l = null;
                            // Label 3 resumes into the failed exit, which returns FALSE.
                            continuation.s = 3;
                            if (f2.s_2.o(m_2.a, dismissTask, continuation) == suspended) {
                                return suspended;
                            }
                        }
                        break failed;
                    }
                    // A Throwable that is not an Exception is kept in g so that case 4 can rethrow
                    // it after the dialog is dismissed.
                    if (dialog != null) {
                        J2.h_2 dismissTask = new J2.h_2(dialog, null);
                        continuation.d = service;
                        continuation.e = controlChar;
                        continuation.f = dataChar;
                        continuation.g = fatal;
                        continuation.h = null;
                        continuation.i = null;
                        continuation.j = null;
                        continuation.k = null;
                        continuation.l = null;
                        continuation.s = 4;
                        if (f2.s_2.o(m_2.a, dismissTask, continuation) == suspended) {
                            return suspended;
                        }
                    }
                }

                // On the crash exit, the characteristics are released the same way as on the other
                // exits, then fatal is rethrown unchanged through sneakyThrow.
                n_2 gatt = service.gattClient;
                if (gatt == null) {
                    e_2.h(a_2.a(-53649816048188L));
                    throw null;
                }
                e_2.b(controlChar);
                // Only a characteristic still present in the client's k collection is passed to k
                // with false. One that is absent is skipped.
                if (gatt.k.contains(controlChar)) {
                    n_2 client = service.gattClient;
                    if (client == null) {
                        e_2.h(a_2.a(-53701355655740L));
                        throw null;
                    }
                    client.k(controlChar, false);
                }
                gatt = service.gattClient;
                if (gatt == null) {
                    e_2.h(a_2.a(-53752895263292L));
                    throw null;
                }
                e_2.b(dataChar);
                if (gatt.k.contains(dataChar)) {
                    n_2 client = service.gattClient;
                    if (client == null) {
                        e_2.h(a_2.a(-53392118010428L));
                        throw null;
                    }
                    client.k(dataChar, false);
                }
                throw sneakyThrow(fatal);
            }

            // On the failed exit, the release steps are the same, then FALSE is returned.
            n_2 gatt = service.gattClient;
            if (gatt == null) {
                e_2.h(a_2.a(-53306218664508L));
                throw null;
            }
            e_2.b(controlChar);
            if (gatt.k.contains(controlChar)) {
                n_2 client = service.gattClient;
                if (client == null) {
                    e_2.h(a_2.a(-52808002458172L));
                    throw null;
                }
                client.k(controlChar, false);
            }
            gatt = service.gattClient;
            if (gatt == null) {
                e_2.h(a_2.a(-52859542065724L));
                throw null;
            }
            e_2.b(dataChar);
            if (gatt.k.contains(dataChar)) {
                n_2 client = service.gattClient;
                if (client == null) {
                    e_2.h(a_2.a(-53048520626748L));
                    throw null;
                }
                client.k(dataChar, false);
            }
            return Boolean.FALSE;
        }

        // On the success exit, the release steps are the same, then success is returned. It is
        // TRUE on both paths that reach here: directly, or after case 2 restores it.
        n_2 gatt = service.gattClient;
        if (gatt == null) {
            e_2.h(a_2.a(-61208958489148L));
            throw null;
        }
        e_2.b(controlChar);
        if (gatt.k.contains(controlChar)) {
            n_2 client = service.gattClient;
            if (client == null) {
                e_2.h(a_2.a(-61260498096700L));
                throw null;
            }
            client.k(controlChar, false);
        }
        gatt = service.gattClient;
        if (gatt == null) {
            e_2.h(a_2.a(-53065700495932L));
            throw null;
        }
        e_2.b(dataChar);
        if (gatt.k.contains(dataChar)) {
            n_2 client = service.gattClient;
            if (client == null) {
                e_2.h(a_2.a(-53254679056956L));
                throw null;
            }
            client.k(dataChar, false);
        }
        return success;
    }

    @Override
    public final IBinder onBind(Intent intent) {
        // Each bind returns a new J2.d wrapping this service.
        return new J2.d(this);
    }

    @Override
    public final void onCreate() {
        // getPackageInfo declares a checked NameNotFoundException. This try lets any throwable
        // leave onCreate unchanged through sneakyThrow instead of being declared or wrapped.
        try {
            L2.b_2 logger = L2.d.a;
            // An L2.a_2 is installed through logger.i only when L2.d.c is empty, so a later
            // onCreate in the same process does not add another.
            if (L2.d.c.length == 0) {
                logger.i(new L2.a_2());
            }

            Object var1 = this.getSystemService(a_2.a(-55440817410620L));
            e_2.c(var1, a_2.a(-55419342574140L));
            LocationManager locationManager = (LocationManager) var1;

            int versionCode = this.getPackageManager().getPackageInfo(this.getPackageName(), 0).versionCode;
            logger.e(a_2.a(-55238953947708L));
            super.onCreate();
            Object var2 = this.getSystemService(a_2.a(-55200299242044L));
            e_2.c(var2, a_2.a(-55848839303740L));
            NotificationManager notificationManager = (NotificationManager) var2;

            C2.a_2.m();
            // createNotificationChannel does not throw for an id that already exists, so this runs
            // on every onCreate.
            notificationManager.createNotificationChannel(
                    C2.a_2.e(a_2.a(-55552486560316L), a_2.a(-55651270808124L)));
            B.n_2 notificationBuilder = new B.n_2(this, a_2.a(-55638385906236L));
            notificationBuilder.o.icon = 2131623936;
            notificationBuilder.e = B.n_2.b(a_2.a(-55599731200572L));
            notificationBuilder.f = B.n_2.b(a_2.a(-55707105382972L));
            notificationBuilder.c();
            Notification notification = notificationBuilder.a();
            e_2.d(notification, a_2.a(-55797299696188L));

            // From API 34 the notification goes through J2.a_2.q. Below that, startForeground is
            // called with notification id 2003.
            if (Build.VERSION.SDK_INT >= 34) {
                J2.a_2.q(this, notification);
            } else {
                this.startForeground(2003, notification);
            }
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    @Override
    public final int onStartCommand(Intent intent, int flags, int startId) {
        boolean hasBluetoothPermissions;
        // checkSelfPermission returns 0 (PERMISSION_GRANTED) when a permission is granted. From
        // API 31 a different pair of permission names is checked than on older versions.
        if (Build.VERSION.SDK_INT >= 31) {
            hasBluetoothPermissions = this.checkSelfPermission(a_2.a(-54800867283516L)) == 0
                    && this.checkSelfPermission(a_2.a(-54916831400508L)) == 0;
        } else {
            hasBluetoothPermissions = this.checkSelfPermission(a_2.a(-54616183689788L)) == 0
                    && this.checkSelfPermission(a_2.a(-55290493555260L)) == 0;
        }
        boolean hasLocationPermissions = this.checkSelfPermission(a_2.a(-53898924151356L)) == 0
                && this.checkSelfPermission(a_2.a(-54148032254524L)) == 0;

        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        // With no adapter or with Bluetooth off, the service logs, stops itself and does no setup.
        if (bluetoothAdapter != null && bluetoothAdapter.isEnabled()) {
            // Setup runs once. Later start commands while serviceStarted is true go straight to
            // the return.
            if (!serviceStarted) {
                serviceStarted = true;
                L2.b_2 logger = L2.d.a;
                logger.e(a_2.a(-59203208761916L));

                // Missing permissions are only reported, through r_2 posted to the main looper,
                // and logged. The setup below still goes ahead either way.
                if (!hasBluetoothPermissions) {
                    Context context = this.getApplicationContext();
                    e_2.d(context, a_2.a(-59276223205948L));
                    String errorMessage = a_2.a(-59314877911612L);
                    new Handler(Looper.getMainLooper()).post(new r_2(context, errorMessage, 0));
                    logger.e(a_2.a(-58919740920380L));
                }

                if (!hasLocationPermissions) {
                    Context context = this.getApplicationContext();
                    e_2.d(context, a_2.a(-59078654710332L));
                    String errorMessage = a_2.a(-59770144444988L);
                    new Handler(Looper.getMainLooper()).post(new r_2(context, errorMessage, 0));
                    logger.e(a_2.a(-59920468300348L));
                }

                if (hasBluetoothPermissions) {
                    Object var16 = this.getSystemService(a_2.a(-59503856472636L));
                    e_2.c(var16, a_2.a(-59448021897788L));
                    LocationManager locationManager = (LocationManager) var16;
                }

                // Registers C2.o_2 for a fixed action through c0.c_2, the same helper that
                // sendBroadcastFlag sends through.
                c0.c_2.a(this.getApplicationContext()).b(new C2.o_2(5, this),
                        new IntentFilter(a_2.a(-56437249823292L)));
                J2.e_2 connectionListener = new J2.e_2(this);
                // The J2.e_2 listener is wrapped by B.m_2 together with this service and 11. The
                // scanner then reports through a main-looper Handler.
                B.m_2 deviceListener = new B.m_2(this, connectionListener, 11);
                this.bleScanner = new d(this.getApplicationContext(), deviceListener,
                        new Handler(Looper.getMainLooper()));
                // B.a_2, built with 2 and this service, runs on its own single-thread executor,
                // off the main thread.
                Executors.newSingleThreadExecutor().execute(new B.a_2(2, this));
            }

            return super.onStartCommand(intent, flags, startId);
        }

        L2.d.a.e(a_2.a(-59147374187068L));
        this.stopSelf();
        // Returns the same default value as the enabled path, even though stopSelf was requested.
        return super.onStartCommand(intent, flags, startId);
    }

    /** Rethrows a throwable without declaring it. */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // Generics erase T, so the cast is unchecked and the original throwable is thrown
        // unwrapped. The RuntimeException return type only lets callers write throw
        // sneakyThrow(t); no value is ever returned.
        throw (T) thrown;
    }
}
