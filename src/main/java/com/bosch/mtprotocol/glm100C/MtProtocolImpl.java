/*
 * Outgoing messages go to a frame factory chosen by their exact class, and incoming frames go to a
 * message factory chosen by their unsigned command byte. One lock guards the stream writes, the
 * waitingForAnswer flag and the destroyed check, so a send, an answer, the timeout task and
 * destroy never interleave. Only one request is tracked at a time: a new request restarts the
 * single timeout timer, and any answer frame stops it whatever its command. initialize must run
 * before sendMessage, which writes to the stream that initialize captures.
 */
package com.bosch.mtprotocol.glm100C;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.bosch.mtprotocol.MtConnection;
import com.bosch.mtprotocol.MtFrameFactory;
import com.bosch.mtprotocol.MtMessage;
import com.bosch.mtprotocol.MtMessageFactory;
import com.bosch.mtprotocol.MtProtocol;
import com.bosch.mtprotocol.general.message.echo.DoEchoFrameFactory;
import com.bosch.mtprotocol.general.message.echo.DoEchoMessage;
import com.bosch.mtprotocol.general.message.echo.DoEchoMessageFactory;
import com.bosch.mtprotocol.general.message.keypad.KeypadPatternFrameFactory;
import com.bosch.mtprotocol.general.message.keypad.KeypadPatternMessage;
import com.bosch.mtprotocol.general.message.keypad.KeypadPatternMessageFactory;
import com.bosch.mtprotocol.glm100C.event.MtProtocolFatalErrorEvent;
import com.bosch.mtprotocol.glm100C.event.MtProtocolReceiveMessageEvent;
import com.bosch.mtprotocol.glm100C.event.MtProtocolRequestTimeoutEvent;
import com.bosch.mtprotocol.glm100C.frame.MtBaseFrame;
import com.bosch.mtprotocol.glm100C.frame.MtRequestFrame;
import com.bosch.mtprotocol.glm100C.message.SimpleMessage;
import com.bosch.mtprotocol.glm100C.message.edc.EDCFactory;
import com.bosch.mtprotocol.glm100C.message.edc.EDCOutputMessage;
import com.bosch.mtprotocol.glm100C.message.laser.LaserFrameFactory;
import com.bosch.mtprotocol.glm100C.message.laser.LaserOffMessage;
import com.bosch.mtprotocol.glm100C.message.laser.LaserOnMessage;
import com.bosch.mtprotocol.glm100C.message.settings.GetSettingsMessage;
import com.bosch.mtprotocol.glm100C.message.settings.SettingsFactory;
import com.bosch.mtprotocol.glm100C.message.settings.SettingsMessage;
import com.bosch.mtprotocol.glm100C.message.sync.SyncFactory;
import com.bosch.mtprotocol.glm100C.message.sync.SyncOutputMessage;
import com.bosch.mtprotocol.glm100C.message.sync.list.SyncListFactory;
import com.bosch.mtprotocol.glm100C.message.sync.list.SyncListOutputMessage;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StreamCorruptedException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Sends messages as frames over the connection's output stream and reads the device's frames from
 * its input stream on a background thread. Received messages, an unanswered request (after the
 * timeout) and a corrupt frame or I/O failure reach the observers as events on the main thread,
 * since observers update views.
 */
public class MtProtocolImpl implements MtProtocol, MtFrameConstants {

    private static final String TAG = "MtProtocolImpl";

    /**
     * Copy-on-write, so raise iterates over a snapshot while observers are added or removed, even
     * by an observer inside onEvent or by destroy outside the lock.
     */
    private final CopyOnWriteArrayList<MTProtocolEventObserver> observers = new CopyOnWriteArrayList<>();
    /**
     * Looked up with message.getClass(), so a subclass of a registered message class finds no
     * factory.
     */
    private final Map<Class<? extends MtMessage>, MtFrameFactory> frameFactories = new HashMap<>();
    /**
     * The keys are command values from 0 to 255, matching the masked command in receive.
     */
    private final Map<Integer, MtMessageFactory> messageFactories = new HashMap<>();
    /**
     * Guards waitingForAnswer, the writes to outputStream and every raise, and orders all of them
     * against destroyed.
     */
    private final Object lock = new Object();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Runnable timeoutTask = new Runnable() {
        @Override
        public void run() {
            // Checks again under the lock, because an answer or destroy may have cleared the flag
            // after this task was already due.
            synchronized (lock) {
                if (!waitingForAnswer || destroyed) {
                    return;
                }
                waitingForAnswer = false;
                raise(new MtProtocolRequestTimeoutEvent());
            }
        }
    };

    /**
     * In milliseconds. The value is read each time a request is sent, so a change applies from the
     * next request on.
     */
    private int timeout = 5000;
    private InputStream inputStream;
    private OutputStream outputStream;
    private Thread readerThread;
    private boolean waitingForAnswer;
    /**
     * Volatile because the reader thread and fail read it without holding the lock.
     */
    private volatile boolean destroyed;

    /**
     * One factory instance may serve both directions and several message classes, as the settings
     * and laser factories do.
     */
    public MtProtocolImpl() {
        SyncFactory syncFactory = new SyncFactory();
        SyncListFactory syncListFactory = new SyncListFactory();
        EDCFactory edcFactory = new EDCFactory();
        SettingsFactory settingsFactory = new SettingsFactory();
        LaserFrameFactory laserFactory = new LaserFrameFactory();

        frameFactories.put(SyncOutputMessage.class, syncFactory);
        frameFactories.put(SyncListOutputMessage.class, syncListFactory);
        frameFactories.put(EDCOutputMessage.class, edcFactory);
        frameFactories.put(GetSettingsMessage.class, settingsFactory);
        frameFactories.put(SettingsMessage.class, settingsFactory);
        frameFactories.put(LaserOnMessage.class, laserFactory);
        frameFactories.put(LaserOffMessage.class, laserFactory);
        frameFactories.put(DoEchoMessage.class, new DoEchoFrameFactory());
        frameFactories.put(KeypadPatternMessage.class, new KeypadPatternFrameFactory());

        // Answers without a factory here (laser, set-settings) become a SimpleMessage.
        messageFactories.put((int) COMMAND_SYNC, syncFactory);
        messageFactories.put((int) COMMAND_SYNC_LIST, syncListFactory);
        messageFactories.put((int) COMMAND_EDC, edcFactory);
        messageFactories.put((int) COMMAND_GET_SETTINGS, settingsFactory);
        messageFactories.put((int) COMMAND_DO_ECHO, new DoEchoMessageFactory());
        messageFactories.put((int) COMMAND_KEYPAD_PATTERN, new KeypadPatternMessageFactory());
    }

    @Override
    public void addObserver(MTProtocolEventObserver observer) {
        observers.add(observer);
    }

    @Override
    public void removeObserver(MTProtocolEventObserver observer) {
        observers.remove(observer);
    }

    /**
     * @param timeout milliseconds to wait for the answer to a request
     */
    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    @Override
    public void initialize(MtConnection connection) {
        inputStream = connection.getInputStream();
        outputStream = connection.getOutputStream();
        readerThread = new Thread(new Runnable() {
            @Override
            public void run() {
                readFrames();
            }
        }, TAG);
        // Made a daemon, so a reader blocked in read does not keep the JVM from exiting.
        readerThread.setDaemon(true);
        readerThread.start();
    }

    /**
     * Drops every event still to come; the reader ends when the stream does. The connection
     * stays open.
     */
    @Override
    public void destroy() {
        synchronized (lock) {
            destroyed = true;
            waitingForAnswer = false;
            mainHandler.removeCallbacks(timeoutTask);
        }
        observers.clear();
        // Skips the interrupt when destroy runs on the reader thread itself.
        if (readerThread != null && readerThread != Thread.currentThread()) {
            readerThread.interrupt();
        }
    }

    @Override
    public void sendMessage(MtMessage message) {
        // A null message also ends in the IllegalArgumentException, because no factory is found
        // for it.
        MtFrameFactory factory = (message != null) ? frameFactories.get(message.getClass()) : null;
        if (factory == null) {
            throw new IllegalArgumentException("No frame factory for " + message);
        }

        MtBaseFrame frame = (MtBaseFrame) factory.createFrame(message);
        // Writing under the lock keeps each frame's bytes together when another sender is active,
        // and starts the timer only after the write has succeeded.
        synchronized (lock) {
            if (destroyed) {
                return;
            }
            try {
                outputStream.write(frame.toBytes());
                outputStream.flush();
            } catch (IOException e) {
                // fail reports the I/O error later, on the main thread; no timer is started for a
                // request that was never written.
                fail(e);
                return;
            }
            if (frame instanceof MtRequestFrame) {
                waitingForAnswer = true;
                // Removing the task first leaves at most one timeout pending, so a second request
                // restarts the wait instead of queueing a second timeout event.
                mainHandler.removeCallbacks(timeoutTask);
                mainHandler.postDelayed(timeoutTask, timeout);
            }
        }
    }

    /**
     * Forgets the request waiting for its answer and drops the bytes received so far, so reading
     * starts again at the next frame.
     */
    public void reset() {
        synchronized (lock) {
            waitingForAnswer = false;
            mainHandler.removeCallbacks(timeoutTask);
            try {
                if (inputStream != null) {
                    // Skips only as many bytes as available() reports at this moment; bytes that
                    // arrive later are read as usual.
                    inputStream.skip(inputStream.available());
                }
            } catch (IOException e) {
                Log.e(TAG, "Reset failed", e);
            }
        }
    }

    private void readFrames() {
        while (!destroyed) {
            try {
                // Blocks until a whole frame has arrived, and the post hands frames to the main
                // thread in the order they came. After a corrupt frame, reading resumes right
                // after the bytes already consumed: three for an unknown mode, the whole frame for
                // a bad checksum.
                final MtBaseFrame frame = MtBaseFrame.read(inputStream);
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        receive(frame);
                    }
                });
            } catch (StreamCorruptedException e) {
                // A corrupt frame is reported and reading goes on.
                fail(e);
            } catch (IOException e) {
                // End of stream or any other read error ends the thread for good.
                // StreamCorruptedException is itself an IOException, so its catch above must stay
                // first.
                fail(e);
                return;
            }
        }
    }

    /**
     * Runs on the main thread. Java's synchronized is reentrant, so an observer may call
     * sendMessage or reset from onEvent while raise holds the lock.
     */
    private void receive(MtBaseFrame frame) {
        synchronized (lock) {
            if (destroyed) {
                return;
            }
            // Only answer frames end the wait; pushed frames and request frames leave the timer
            // running.
            if (frame.getFrameMode() == FRAME_MODE_RESPONSE) {
                waitingForAnswer = false;
                mainHandler.removeCallbacks(timeoutTask);
            }

            // Masking removes the sign: the command byte 0x80 is -128 as a byte but 128 here.
            int command = frame.getCommand() & 0xFF;
            MtMessageFactory factory = messageFactories.get(command);
            MtMessage message;
            try {
                // Decoding can throw BufferUnderflowException from the frame's pop methods, which
                // the RuntimeException catch below handles.
                message = (factory != null) ? factory.createMessage(frame) : new SimpleMessage(command);
            } catch (RuntimeException e) {
                // The payload is shorter than its command's layout.
                Log.e(TAG, "Fatal protocol error", e);
                raise(new MtProtocolFatalErrorEvent());
                return;
            }
            raise(new MtProtocolReceiveMessageEvent(message));
        }
    }

    /**
     * Called from the reader thread and from sendMessage. destroyed is checked here and again on
     * the main thread, because destroy may run before the posted task does.
     */
    private void fail(Exception e) {
        if (destroyed) {
            return;
        }
        Log.e(TAG, "Fatal protocol error", e);
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                synchronized (lock) {
                    if (!destroyed) {
                        raise(new MtProtocolFatalErrorEvent());
                    }
                }
            }
        });
    }

    /**
     * Every caller holds the lock and runs on the main thread, so observers are called one at a
     * time there.
     */
    private void raise(MTProtocolEvent event) {
        for (MTProtocolEventObserver observer : observers) {
            observer.onEvent(event);
        }
    }
}
