/*
 * Stands in for the USB ESC/POS printer that these machines lack: a Robolectric shadow of
 * UsbDeviceConnection that plays the printer at the other end of the cable. It keeps what the
 * library sends and answers its status requests. It is no part of the library.
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Parcelable;

import java.io.ByteArrayOutputStream;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(UsbDeviceConnection.class)
public class StandInPrinter {
	public static boolean coverOpen, paperNearEnd, paperOut;
	/** The length of each transfer to the OUT endpoint since plugIn. */
	public static final List<Integer> transfers = new ArrayList<>();
	private static final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
	private static final ArrayDeque<Byte> answers = new ArrayDeque<>();

	/** Attaches a fresh printer: vendor 0x0519, product 8211, bulk IN 0x81 and bulk OUT 0x02. */
	public static UsbDevice plugIn(Context context, boolean permitted) {
		coverOpen = paperNearEnd = paperOut = false;
		bytes.reset();
		transfers.clear();
		answers.clear();
		UsbInterface intf = new UsbInterface(0, 0, null, UsbConstants.USB_CLASS_PRINTER, 1, 2);
		intf.setEndpoints(new Parcelable[]{
				new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0),
				new UsbEndpoint(0x02, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0)});
		UsbConfiguration config = new UsbConfiguration(1, null, 0x80, 50);
		config.setInterfaces(new Parcelable[]{intf});
		UsbDevice device = new UsbDevice.Builder("/dev/bus/usb/001/002", 0x0519, 8211, 0, 0, 0, null, null,
				"1.0", new UsbConfiguration[]{config}, null, false, false, false, false, false)
				.build(new IUsbSerialReader.Default());
		shadowOf((UsbManager) context.getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(device, permitted);
		return device;
	}

	/** All the bytes sent to the OUT endpoint since plugIn, in order. */
	public static byte[] received() {
		return bytes.toByteArray();
	}

	/**
	 * This always answers true here, while Android's UsbDeviceConnection asks the USB host service
	 * and can return false.
	 */
	@Implementation
	protected boolean claimInterface(UsbInterface intf, boolean force) {
		return true;
	}

	@Implementation
	protected boolean releaseInterface(UsbInterface intf) {
		return true;
	}

	/**
	 * This is empty here, while Android's close() releases the device connection.
	 */
	@Implementation
	protected void close() {
	}

	/**
	 * OUT data reaches no device here; it is recorded and scripted answers are queued. An IN read
	 * with nothing queued sleeps the full timeout and returns -1.
	 */
	@Implementation
	protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
		if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
			bytes.write(buffer, 0, length);
			transfers.add(length);
			answer(Arrays.copyOf(buffer, length));
			return length;
		}
		if (answers.isEmpty()) {
			try {
				Thread.sleep(timeout);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
			return -1;
		}
		int count = 0;
		while (count < length && !answers.isEmpty())
			buffer[count++] = answers.poll();
		return count;
	}

	private static void answer(byte[] request) {
		if (Arrays.equals(request, new byte[]{0x10, 0x04, 0x02})) {
			answers.add((byte) (coverOpen ? 0x16 : 0x12));
		} else if (Arrays.equals(request, new byte[]{0x10, 0x04, 0x04})) {
			answers.add((byte) (0x10 | (paperNearEnd ? 0x0C : 0) | (paperOut ? 0x60 : 0)));
		} else if (Arrays.equals(request, new byte[]{0x1B, 0x51, 0x42})) {
			answers.add((byte) 0x02);
			for (int i = 0; i < 11; i++)
				answers.add((byte) 0);
			answers.add((byte) 0x03);
		}
	}
}
