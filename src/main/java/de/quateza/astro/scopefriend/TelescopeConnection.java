/*
 * Manages one Bluetooth RFCOMM link to a telescope. connect starts a ConnectThread, which on
 * success hands its socket to connected, which then starts a ConnectedThread. Commands sent
 * through write or writeAndAwaitReply go to ConnectedThread.write on the caller's thread. That
 * method sends the bytes, reads the reply, decodes it through scopeData and posts the text to the
 * handler, using the command type as the message code. state moves between 0, 1 and 2 under this
 * object's lock, and every change is posted as message 1. lostPackets links the two threads: an
 * empty reply sets it, and the ConnectedThread loop reacts by shutting the link down.
 */
package de.quateza.astro.scopefriend;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.UUID;

import app.logging.AppLog;

public class TelescopeConnection
        extends Application
{
    /**
     * Service UUID used when creating the RFCOMM socket to the chosen device.
     */
    private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    private final BluetoothAdapter bluetoothAdapter;
    /**
     * Replaced on every connect by a session for the chosen command set. Its parser encodes
     * outgoing commands and its decoders format the replies.
     */
    private ScopeSession scopeData = new ScopeSession(0);
    private ConnectThread connectThread;
    private ConnectedThread connectedThread;
    private final Handler handler;
    /**
     * Volatile because the thread running write updates it while ConnectedThread's run loop polls
     * it. Any value of 1 or more blocks further sends until onConnectionLost resets it.
     */
    private volatile int lostPackets = 0;
    /**
     * 0 means idle (start and stop), 1 connecting (connect) and 2 connected (connected). It is
     * guarded by the lock on this object.
     */
    private int state = 0;

    public TelescopeConnection(Context context, Handler handler)
    {
        this.bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        this.handler = handler;
    }

    /**
     * start clears both threads and posts state 0.
     */
    private void onConnectionFailed()
    {
        start();
    }

    private void onConnectionLost()
    {
        // Reset before stop so that the poll loop and later writes do not act on the old count.
        this.lostPackets = 0;
        stop();
    }

    private synchronized void setState(int newState)
    {
        this.state = newState;
        // Message code 1 carries the new state in arg1, with arg2 fixed at -1.
        this.handler.obtainMessage(1, newState, -1).sendToTarget();
    }

    public void setLocation(Location location)
    {
        byte[] bytes = this.scopeData.getNexStarParser().encodeLocation(location);
        // Sent without a fixed reply length, so the reply is read until the parser's terminator
        // byte arrives.
        write(bytes, bytes.length, 54);
    }

    public void setTime(Calendar time, boolean dst, int offset)
    {
        byte[] bytes = this.scopeData.getNexStarParser().encodeTime(time, dst, offset);
        write(bytes, bytes.length, 52);
    }

    public void requestLocation()
    {
        byte[] bytes = this.scopeData.getNexStarParser().getLocationQueryBytes();
        // The expected reply length comes from the parser, so reading stops after exactly that
        // many bytes rather than at a terminator.
        writeAndAwaitReply(bytes, bytes.length, 53, this.scopeData.getNexStarParser().getFullLocationCode());
    }

    public void requestTime()
    {
        byte[] bytes = this.scopeData.getNexStarParser().getTimeQueryBytes();
        writeAndAwaitReply(bytes, bytes.length, 51, this.scopeData.getNexStarParser().getFullTimeCode());
    }

    public synchronized void connect(BluetoothDevice bluetooth, int commandset)
    {
        // The session is swapped first, so all encoding and decoding after this call uses the new
        // command set.
        this.scopeData = new ScopeSession(commandset);
        AppLog.debug("BluetoothTelescopeService", "connect to: " + bluetooth);
        // A pending attempt is cancelled only while the state is connecting. An established link
        // is closed by the next check.
        if ((this.state == 1) && (this.connectThread != null))
        {
            this.connectThread.cancel();
            this.connectThread = null;
        }
        if (this.connectedThread != null)
        {
            this.connectedThread.close();
            this.connectedThread = null;
        }
        this.connectThread = new ConnectThread(bluetooth);
        this.connectThread.start();
        // connect holds the lock, so the new thread's later call to connected waits until state 1
        // has been posted. State 2 therefore always follows it.
        setState(1);
    }

    public synchronized void connected(BluetoothSocket socket, BluetoothDevice device, String socketType)
    {
        AppLog.debug("BluetoothTelescopeService", "connected: Socket Type:" + socketType);
        // ConnectThread.run sets connectThread to null before calling this method, so this branch
        // never closes the socket that is being handed over.
        if (this.connectThread != null)
        {
            this.connectThread.cancel();
            this.connectThread = null;
        }
        if (this.connectedThread != null)
        {
            this.connectedThread.close();
            this.connectedThread = null;
        }
        this.connectedThread = new ConnectedThread(socket, socketType);
        this.connectedThread.start();
        // Message code 4 carries the device name under "device_name" and is posted before state 2.
        Message message = this.handler.obtainMessage(4);
        Bundle bundle = new Bundle();
        bundle.putString("device_name", device.getName());
        message.setData(bundle);
        this.handler.sendMessage(message);
        setState(2);
    }

    public void write(byte[] bytes, int size, int commandType)
    {
        // Nothing is sent while a reply is counted lost or the state is not connected; the call
        // just returns.
        if (this.lostPackets < 1)
        {
            ConnectedThread activeThread;
            // The lock is held only to read state and the thread. The send and the read of up to 7
            // s happen outside it, so connect, stop and getState are not blocked during that time.
            synchronized (this)
            {
                if (this.state != 2) {
                    return;
                }
                activeThread = this.connectedThread;
            }
            activeThread.write(bytes, size, commandType, false, 0);
        }
    }

    public void writeAndAwaitReply(byte[] bytes, int size, int commandType, int replySize)
    {
        if (this.lostPackets < 1)
        {
            ConnectedThread activeThread;
            synchronized (this)
            {
                if (this.state != 2) {
                    return;
                }
                activeThread = this.connectedThread;
            }
            activeThread.write(bytes, size, commandType, true, replySize);
        }
    }

    public void onCreate()
    {
        super.onCreate();
        getApplicationContext();
    }

    public synchronized int getState()
    {
        return this.state;
    }

    public ScopeSession getScopeData()
    {
        return this.scopeData;
    }

    /**
     * Does the same as stop: cancel the attempt, close the link and post state 0. It is reached
     * through onConnectionFailed.
     */
    public synchronized void start()
    {
        AppLog.debug("BluetoothTelescopeService", "start");
        if (this.connectThread != null)
        {
            this.connectThread.cancel();
            this.connectThread = null;
        }
        if (this.connectedThread != null)
        {
            this.connectedThread.close();
            this.connectedThread = null;
        }
        setState(0);
    }

    public synchronized void stop()
    {
        AppLog.debug("BluetoothTelescopeService", "stopping transmit");
        if (this.connectThread != null)
        {
            this.connectThread.cancel();
            this.connectThread = null;
        }
        if (this.connectedThread != null)
        {
            this.connectedThread.close();
            this.connectedThread = null;
        }
        setState(0);
    }

    private class ConnectThread
            extends Thread
    {
        private final BluetoothDevice device;
        private String socketType;
        private final BluetoothSocket socket;

        /**
         * If the socket cannot be created, the error is logged and socket stays null.
         */
        public ConnectThread(BluetoothDevice device)
        {
            this.device = device;
            this.socketType = "BT-SPP-Socket";
            BluetoothSocket tmpSocket;
            try
            {
                tmpSocket = device.createRfcommSocketToServiceRecord(SPP_UUID);
            }
            catch (IOException e)
            {
                AppLog.error("BluetoothTelescopeService", "Socket Type: " + this.socketType + "create() failed", e);
                tmpSocket = null;
            }
            this.socket = tmpSocket;
        }

        /**
         * Closing the socket makes a connect call that is blocked in run throw, which ends the
         * attempt.
         */
        public void cancel()
        {
            try
            {
                this.socket.close();
            }
            catch (IOException e)
            {
                AppLog.error("BluetoothTelescopeService", "close() of connect " + this.socketType + " socket failed", e);
            }
        }

        public void run()
        {
            AppLog.info("BluetoothTelescopeService", "BEGIN mConnectThread SocketType:" + this.socketType);
            setName("ConnectThread" + this.socketType);
            lostPackets = 0;
            // Discovery is cancelled first, because an active discovery slows down connection
            // setup.
            bluetoothAdapter.cancelDiscovery();
            try
            {
                this.socket.connect();
            }
            catch (Exception connectException)
            {
                try
                {
                    this.socket.close();
                }
                catch (Exception closeException)
                {
                    AppLog.error("BluetoothTelescopeService", "unable to close() " + this.socketType + " socket during connection failure", closeException);
                }
                // Returns to state 0; no retry is made. An attempt that connect or stop cancelled
                // is no longer connectThread and leaves the state to them.
                synchronized (TelescopeConnection.this)
                {
                    if (connectThread == this) {
                        onConnectionFailed();
                    }
                }
                return;
            }
            // Cleared before connected is called, so that connected does not cancel this thread
            // and close the socket it has just opened.
            synchronized (TelescopeConnection.this)
            {
                connectThread = null;
            }
            connected(this.socket, this.device, this.socketType);
        }
    }

    private class ConnectedThread
            extends Thread
    {
        private final InputStream inStream;
        private final OutputStream outStream;
        private final BluetoothSocket socket;

        /**
         * If either stream cannot be obtained, the error is logged and that stream stays null.
         */
        public ConnectedThread(BluetoothSocket socket, String socketType)
        {
            AppLog.debug("BluetoothTelescopeService", "create ConnectedThread: " + socketType);
            this.socket = socket;
            InputStream tmpIn = null;
            OutputStream tmpOut = null;
            try
            {
                tmpIn = socket.getInputStream();
                tmpOut = socket.getOutputStream();
            }
            catch (IOException e)
            {
                AppLog.error("BluetoothTelescopeService", "temp sockets not created", e);
            }
            this.inStream = tmpIn;
            this.outStream = tmpOut;
        }

        /**
         * Closing the socket also makes any read that is still pending on it fail.
         */
        public void close()
        {
            // Ends run's loop.
            interrupt();
            try
            {
                this.socket.close();
            }
            catch (IOException e)
            {
                AppLog.error("BluetoothTelescopeService", "close() of connect socket failed", e);
            }
        }

        /**
         * Synchronized on the thread object, so only one command and its reply are in flight at a
         * time. Bytes left over from earlier replies are discarded before sending.
         */
        public synchronized void write(byte[] bytes, int size, int commandType, boolean awaitReplySize, int replySize)
        {
            try
            {
                if (this.inStream.available() > 0) {
                    AppLog.debug("BluetoothTelescopeService", "Inputstream not empty... reading before writing");
                }
                // Discard stale input before sending the command
                while (this.inStream.available() > 0)
                {
                    this.inStream.read();
                }
                this.outStream.write(bytes, 0, size);
                this.outStream.flush();
            }
            catch (IOException e)
            {
                AppLog.error("BluetoothTelescopeService", "Exception during write Messages-Timed-Out = " + lostPackets, e);
            }
            // At most 255 reply bytes are read.
            int[] tmpBuffer = new int[255];
            long start = new Date().getTime();
            // Worked case: with awaitReplySize true and replySize 8, the loop stops after 8 bytes
            // or at start + 7000 ms. With it false, the loop stops after the first byte equal to
            // the terminator's first byte.
            long deadline = start + 7000L;
            int readByte = 0;
            int i = 0;
            // Read until the terminator (or the expected reply size) arrives or the buffer is full, for at most 7 seconds
            while ((((!awaitReplySize) && (readByte != scopeData.getNexStarParser().getTerminator().getBytes()[0])) || ((awaitReplySize) && (i < replySize)))
                    && (i < tmpBuffer.length)
                    && (new Date().getTime() < deadline))
            {
                try
                {
                    if (this.inStream.available() > 0)
                    {
                        readByte = this.inStream.read();
                        if (readByte < 0) {
                            readByte += 128;
                        }
                        if (readByte != -1)
                        {
                            tmpBuffer[i] = readByte;
                            i += 1;
                        }
                    }
                    else
                    {
                        // Polls every 20 ms, so a silent device ends the loop after about 7000 /
                        // 20 = 350 polls.
                        Thread.sleep(20L);
                    }
                    continue;
                }
                catch (IOException e)
                {
                    AppLog.error("BluetoothTelescopeService", "disconnected", e);
                    // A read failure shuts the link down, and the break below leaves the loop with
                    // the bytes read so far.
                    TelescopeConnection.this.onConnectionLost();
                }
                catch (InterruptedException e1)
                {
                    e1.printStackTrace();
                    continue;
                }
                break;
            }
            if (i == 0)
            {
                // No reply at all: lostPackets becomes 1, run's poll loop sees it, and
                // onConnectionLost then stops the connection.
                lostPackets += 1;
            }
            else if (i != 1)
            {
                // A reply of exactly one byte is neither counted as lost nor reported. Any reply
                // of two or more bytes resets the count.
                lostPackets = 0;
                String buffer;
                // The command type chooses the decoder. The decoded text is posted under that same
                // type as the message code.
                if (commandType == 51)
                {
                    buffer = scopeData.decodeDateTime(tmpBuffer, i);
                }
                else if (commandType == 53)
                {
                    buffer = scopeData.decodeLocation(tmpBuffer, i);
                }
                else if (commandType == 63)
                {
                    buffer = scopeData.decodeDate(tmpBuffer, i);
                }
                else if (commandType == 60)
                {
                    buffer = scopeData.decodeTime(tmpBuffer, i);
                }
                else if (commandType == 62)
                {
                    buffer = scopeData.decodeAlignment(tmpBuffer, i);
                }
                else if (commandType == 61)
                {
                    buffer = scopeData.decodeFlag(tmpBuffer, i);
                }
                else if (commandType == 240)
                {
                    // Only the last byte read is shown.
                    buffer = "Echo = " + tmpBuffer[(i - 1)];
                }
                else if (commandType == 241)
                {
                    buffer = scopeData.decodeAlignAck(tmpBuffer, i);
                }
                else if (commandType == 71)
                {
                    buffer = scopeData.decodeLongitude(tmpBuffer, i);
                }
                else if (commandType == 70)
                {
                    buffer = scopeData.decodeLatitude(tmpBuffer, i);
                }
                else if (commandType == 73)
                {
                    buffer = scopeData.decodeLongitudeAlt(tmpBuffer, i);
                }
                else
                {
                    // For other types, the bytes are turned into characters as code points,
                    // leaving out the last byte read, and posted under code 300.
                    buffer = "Recieved Message [" + commandType + "] " + new String(tmpBuffer, 0, i - 1);
                    commandType = 300;
                }
                // Adds the elapsed time since start, the reply mode, the number of bytes read and
                // the expected size.
                String bufferText = buffer + " Delay[" + Long.toString(new Date().getTime() - start) + " ms] S=" + awaitReplySize + " Read[" + i + "] Package[" + replySize + "]";
                handler.obtainMessage(commandType, -1, -1, bufferText).sendToTarget();
            }
        }

        /**
         * Polls lostPackets and reports a lost connection once it reaches 1; onConnectionLost
         * resets it to 0. Ends once close is called.
         */
        public void run()
        {
            AppLog.info("BluetoothTelescopeService", "BEGIN mConnectedThread");
            while (!isInterrupted())
            {
                if (lostPackets >= 1)
                {
                    AppLog.info("BluetoothTelescopeService", "Connection Timed Out:  Lost Packets = " + lostPackets);
                    // onConnectionLost leads through stop to close on this same thread, which
                    // interrupts it and ends the loop.
                    TelescopeConnection.this.onConnectionLost();
                }
            }
        }
    }
}
