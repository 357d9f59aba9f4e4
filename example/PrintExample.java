import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import com.welbenia.escpos.usblib.Rexodusb;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.StandInPrinter;

/**
 * Prints a short receipt on the stand-in printer as an app would, then shows each call's return
 * code and the bytes that the printer received. Run it with: mvn -q test -Dtest=PrintExample
 */
@RunWith(RobolectricTestRunner.class)
public class PrintExample {
	@Test
	public void printReceipt() {
		// The host's part: the app's Context, the printer on the cable, and later the user's grant.
		Context context = RuntimeEnvironment.getApplication();
		UsbDevice printer = StandInPrinter.plugIn(context, false);

		Rexodusb usb = new Rexodusb(context);
		usb.Initialize();
		show("OpenPort (permission pending)", usb.OpenPort());
		shadowOf((UsbManager) context.getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(printer, true);
		show("OpenPort", usb.OpenPort());
		usb.Setchar("EUC-KR");
		// Each ESC | tag sets a style: cA centers (1B 61 01), bC turns bold on, 2C sends 1B 21 20,
		// #uC underlines, and N sends the five reset commands.
		show("PrintNormal", usb.PrintNormal("\u001b|cA\u001b|bC\u001b|2CRECEIPT\n\u001b|N"
				+ "Coffee      3.50\n\u001b|#uCTotal       3.50\n\u001b|N"));
		show("PrintBarCode", usb.PrintBarCode("1234567890", usb.BCS_CODE128, 60, 2, usb.ALIGNMENT_CENTER, usb.BCS_HRI_BELOW));
		show("PrintQRCode", usb.PrintQRCode(4, 1, 0, "https://example.com"));
		show("NlineFeed", usb.NlineFeed(3));
		show("Partialcut", usb.Partialcut());
		show("PrinterStatus", usb.PrinterStatus());
		show("Printingcomplete", usb.Printingcomplete(3));
		usb.ClosePort();
		// With the port closed, the call answers STS_ERORR and sends nothing.
		show("PrinterStatus after ClosePort", usb.PrinterStatus());

		StringBuilder hex = new StringBuilder();
		for (byte b : StandInPrinter.received())
			hex.append(String.format("%02X ", b));
		System.out.println("The printer received:\n" + hex.toString().trim());
	}

	private static void show(String call, int code) {
		System.out.println(call + ": " + code);
	}
}
