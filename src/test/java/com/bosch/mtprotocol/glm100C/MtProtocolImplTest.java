/*
 * Tests MtProtocolImpl over a fake connection: the test plays the device by writing bytes into a
 * pipe that the protocol reads, and captures what the protocol sends in a byte array. Every event
 * the protocol reports is collected by the observer registered in setUp, and tests poll that list
 * through waitForEvents. The tests check request framing, answer parsing, and that corrupt or
 * truncated frames become fatal-error events while reading carries on.
 */
package com.bosch.mtprotocol.glm100C;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.bosch.mtprotocol.MtConnection;
import com.bosch.mtprotocol.MtProtocol;
import com.bosch.mtprotocol.general.message.echo.DoEchoMessage;
import com.bosch.mtprotocol.glm100C.event.MtProtocolFatalErrorEvent;
import com.bosch.mtprotocol.glm100C.event.MtProtocolReceiveMessageEvent;
import com.bosch.mtprotocol.glm100C.frame.MtBaseFrame;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class MtProtocolImplTest implements MtFrameConstants {

	private final PipedOutputStream device = new PipedOutputStream();
	private final ByteArrayOutputStream sent = new ByteArrayOutputStream();
	/**
	 * Thread-safe because the observer may add events off the test thread while waitForEvents and
	 * the assertions read the list.
	 */
	private final List<MtProtocol.MTProtocolEvent> events = new CopyOnWriteArrayList<MtProtocol.MTProtocolEvent>();
	private final MtProtocolImpl protocol = new MtProtocolImpl();

	@Before
	public void setUp() throws Exception {
		// Connected to device, so each device.write in a test becomes input for the protocol's
		// reader; it must exist before initialize hands it out.
		final PipedInputStream received = new PipedInputStream(device);
		protocol.addObserver(new MtProtocol.MTProtocolEventObserver() {
			@Override
			public void onEvent(MtProtocol.MTProtocolEvent event) {
				events.add(event);
			}
		});
		protocol.initialize(new MtConnection() {
			@Override
			public void openConnection() {
			}

			@Override
			public void closeConnection() {
			}

			@Override
			public InputStream getInputStream() {
				return received;
			}

			@Override
			public OutputStream getOutputStream() {
				return sent;
			}
		});
	}

	@After
	public void tearDown() {
		protocol.destroy();
	}

	@Test
	public void aRequestIsFramedAndItsAnswerParsedAndTheWaitEnds() throws Exception {
		DoEchoMessage echo = new DoEchoMessage();
		echo.setPayload(0x12345678);
		protocol.sendMessage(echo);

		MtBaseFrame request = MtBaseFrame.read(new ByteArrayInputStream(sent.toByteArray()));
		assertEquals(FRAME_MODE_REQUEST, request.getFrameMode());
		assertEquals(COMMAND_DO_ECHO, request.getCommand());
		assertEquals(0x12345678, request.popUint32FromPayloadData());

		// Reusing the parsed request with only its mode switched gives a response carrying the
		// same command and payload, so the echo comes back unchanged.
		request.setFrameMode(FRAME_MODE_RESPONSE);
		device.write(request.toBytes());
		waitForEvents(1);
		assertEquals(0x12345678, echoPayload(0));
		// The answer ended the wait, so no timeout follows.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
		assertEquals(1, events.size());
	}

	@Test
	public void aCorruptFrameIsReportedAndReadingGoesOn() throws Exception {
		byte[] good = echoAnswer(7);
		byte[] bad = good.clone();
		// Flips the low bit of the fourth byte, the first payload byte after mode, command and
		// length, so the frame no longer matches its checksum while the good copy that follows
		// still parses.
		bad[3] ^= 1;
		device.write(bad);
		device.write(good);

		waitForEvents(2);
		assertTrue(events.get(0) instanceof MtProtocolFatalErrorEvent);
		assertEquals(7, echoPayload(1));
	}

	@Test
	public void truncatedFramesAreReportedNotThrown() throws Exception {
		// Checksum fine, but a sync answer needs more than three payload bytes.
		MtBaseFrame shortSync = new MtBaseFrame(MAX_PAYLOAD_LENGTH);
		shortSync.setCommand(COMMAND_SYNC);
		shortSync.pushUint8ToData(1);
		shortSync.pushUint16ToData(2);
		device.write(shortSync.toBytes());
		// The stream ends inside a frame announcing four payload bytes.
		device.write(new byte[] {FRAME_MODE_RESPONSE, COMMAND_DO_ECHO, 4, 1, 2});
		// Closing the writer makes the reader hit end of stream inside the announced four-byte
		// payload.
		device.close();

		waitForEvents(2);
		// Waits briefly and idles again, so the later assertion proves that no third event follows
		// the two expected.
		Thread.sleep(100);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(2, events.size());
		assertTrue(events.get(0) instanceof MtProtocolFatalErrorEvent);
		assertTrue(events.get(1) instanceof MtProtocolFatalErrorEvent);
	}

	private static byte[] echoAnswer(int payload) {
		MtBaseFrame frame = new MtBaseFrame(MAX_PAYLOAD_LENGTH);
		frame.setFrameMode(FRAME_MODE_RESPONSE);
		frame.setCommand(COMMAND_DO_ECHO);
		frame.pushUint32ToData(payload);
		return frame.toBytes();
	}

	private int echoPayload(int index) {
		return ((DoEchoMessage) ((MtProtocolReceiveMessageEvent) events.get(index)).getMessage()).getPayload();
	}

	/**
	 * Polls every ten milliseconds, idling the main looper between polls, and fails the test once
	 * five seconds pass without count events.
	 */
	private void waitForEvents(int count) throws InterruptedException {
		long end = System.currentTimeMillis() + 5000;
		while (events.size() < count) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}
}
