package com.welbenia.escpos.usblib;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBitmapFactory;

import standin.StandInPrinter;

/** Drives Rexodusb as an app does, against the stand-in printer, and checks the bytes it received. */
@RunWith(RobolectricTestRunner.class)
public class RexodusbTest {
	private final Context context = RuntimeEnvironment.getApplication();

	/**
	 * The printer is plugged in with permission already granted, so OpenPort must answer 0.
	 */
	private Rexodusb connect() {
		StandInPrinter.plugIn(context, true);
		Rexodusb usb = new Rexodusb(context);
		usb.Initialize();
		assertEquals(0, usb.OpenPort());
		return usb;
	}

	private static String sent() {
		StringBuilder hex = new StringBuilder();
		for (byte b : StandInPrinter.received())
			hex.append(String.format("%02X ", b));
		return hex.toString().trim();
	}

	/**
	 * Each char becomes " XX" with a leading space, e.g. "QR" gives " 51 52"; char values match
	 * the sent bytes only for ASCII.
	 */
	private static String hex(String text) {
		StringBuilder hex = new StringBuilder();
		for (char c : text.toCharArray())
			hex.append(String.format(" %02X", (int) c));
		return hex.toString();
	}

	/**
	 * blackPixels is read in triples x, y, rgb over a white background, so any colour can be set;
	 * the path of the temporary PNG is returned.
	 */
	private static String image(int width, int height, int... blackPixels) throws Exception {
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		for (int y = 0; y < height; y++)
			for (int x = 0; x < width; x++)
				image.setRGB(x, y, 0xFFFFFF);
		for (int i = 0; i < blackPixels.length; i += 3)
			image.setRGB(blackPixels[i], blackPixels[i + 1], blackPixels[i + 2]);
		File file = File.createTempFile("image", ".png");
		file.deleteOnExit();
		ImageIO.write(image, "png", file);
		return file.getPath();
	}

	@Test
	public void connectAsksForPermissionThenClaimsThePrinter() {
		UsbDevice printer = StandInPrinter.plugIn(context, false);
		Rexodusb usb = new Rexodusb(context);
		usb.Initialize();
		// Without permission OpenPort answers 1, and a call on the unopened port gives STS_ERORR
		// and sends nothing.
		assertEquals(1, usb.OpenPort());
		assertEquals(usb.STS_ERORR, usb.NlineFeed(1));
		shadowOf((UsbManager) context.getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(printer, true);
		assertEquals(0, usb.OpenPort());
		assertEquals(0, usb.NlineFeed(1));
		assertEquals("1B 64 01", sent());
	}

	@Test
	public void openPortAnswersOneWithNoPrinterAndWhenAlreadyConnected() {
		Rexodusb usb = new Rexodusb(context);
		usb.Initialize();
		assertEquals(1, usb.OpenPort());
		usb = connect();
		assertEquals(1, usb.OpenPort());
	}

	@Test
	public void printNormalSendsBoldAndText() {
		Rexodusb usb = connect();
		assertEquals(0, usb.PrintNormal("\u001b|bCTotal"));
		assertEquals("1B 45 01" + hex("Total"), sent());
	}

	@Test
	public void printNormalMapsEveryTagAndLeavesUnknownOnesAsText() {
		Rexodusb usb = connect();
		assertEquals(0, usb.PrintNormal("\u001b|N\u001b|1C\u001b|2C\u001b|3C\u001b|4C\u001b|cA\u001b|rA"
				+ "\u001b|#uC\u001b|rvC\u001b|#fp\u001b|zA"));
		// N sends five resets; 1C to 4C give 1B 21 with 00, 20, 10 or 30; cA and rA align; #uC and
		// rvC switch on underline and reverse; #fp sends the cut 1D 56 42 00. For the unknown |zA
		// only 7C 7A 41 arrives, without its ESC byte.
		assertEquals("1B 45 00 1B 21 00 1B 61 00 1B 2D 00 1D 42 00 1B 21 00 1B 21 20 1B 21 10 1B 21 30"
				+ " 1B 61 01 1B 61 02 1B 2D 01 1D 42 01 1D 56 42 00 7C 7A 41", sent());
		assertEquals(1, usb.PrintNormal(""));
	}

	@Test
	public void printNormalEncodesWithEucKrUntilSetcharChangesIt() {
		Rexodusb usb = connect();
		usb.PrintNormal("\ud55c");
		usb.Setchar("UTF-8");
		usb.PrintNormal("\ud55c");
		// The same Hangul syllable goes out as C7 D1 under the default EUC-KR and as ED 95 9C
		// after Setchar("UTF-8").
		assertEquals("C7 D1 ED 95 9C", sent());
	}

	@Test
	public void printBarCodeSendsUpcA() {
		Rexodusb usb = connect();
		assertEquals(0, usb.PrintBarCode("12345678901", usb.BCS_UPCA, 80, 3, usb.ALIGNMENT_LEFT, usb.BCS_HRI_BELOW));
		// HRI below is 02, width 3 gives 1D 77 03, height 80 gives 1D 68 50, and UPC-A is type 41
		// with data length 0B (11).
		assertEquals("1B 61 00 1D 48 02 1D 77 03 1D 68 50 1D 6B 41 0B" + hex("12345678901"), sent());
	}

	@Test
	public void printBarCodeMapsTypesHriAndAlignment() {
		Rexodusb usb = connect();
		// Each row holds the type, alignment, HRI position, expected type byte after 1D 6B, and
		// data length.
		int[][] cases = {
				{usb.BCS_UPCE, usb.ALIGNMENT_CENTER, usb.BCS_HRI_NONE, 0x42, 11},
				{usb.BCS_EAN13, usb.ALIGNMENT_RIGHT, usb.BCS_HRI_ABOVE, 0x43, 12},
				{usb.BCS_JAN13, usb.ALIGNMENT_LEFT, usb.BCS_HRI_BOTH, 0x43, 13},
				{usb.BCS_EAN8, usb.ALIGNMENT_LEFT, usb.BCS_HRI_NONE, 0x44, 7},
				{usb.BCS_JAN8, usb.ALIGNMENT_LEFT, usb.BCS_HRI_NONE, 0x44, 8},
				{usb.BCS_CODE39, usb.ALIGNMENT_LEFT, usb.BCS_HRI_NONE, 0x45, 6},
				{usb.BCS_ITF, usb.ALIGNMENT_LEFT, usb.BCS_HRI_NONE, 0x46, 6},
				{usb.BCS_CODABA, usb.ALIGNMENT_LEFT, usb.BCS_HRI_NONE, 0x47, 6},
				{usb.BCS_CODE93, usb.ALIGNMENT_LEFT, usb.BCS_HRI_NONE, 0x48, 6}};
		StringBuilder expected = new StringBuilder();
		for (int[] c : cases) {
			String data = "1234567890123".substring(0, c[4]);
			assertEquals(0, usb.PrintBarCode(data, c[0], 50, 2, c[1], c[2]));
			expected.append(String.format(" 1B 61 %02X 1D 48 %02X 1D 77 02 1D 68 32 1D 6B %02X %02X", c[1], c[2], c[3], c[4]))
					.append(hex(data));
		}
		assertEquals(0, usb.PrintBarCode("12345678901234567890", usb.BCS_CODE128, 50, 2, usb.ALIGNMENT_LEFT, usb.BCS_HRI_NONE));
		// CODE128 puts 7B 42 ahead of the 20 digits, and the length byte 16 (22) counts those two
		// bytes.
		expected.append(" 1B 61 00 1D 48 00 1D 77 02 1D 68 32 1D 6B 49 16 7B 42").append(hex("12345678901234567890"));
		assertEquals(expected.substring(1), sent());
	}

	@Test
	public void printBarCodeRejectsUnknownTypesAndBadLengths() {
		Rexodusb usb = connect();
		// Each rejected call answers 1 and sends nothing: five ITF digits, sixteen CODE93 digits,
		// twenty-one CODE128 digits, and type 99.
		assertEquals(1, usb.PrintBarCode("12345", usb.BCS_ITF, 50, 2, usb.ALIGNMENT_LEFT, usb.BCS_HRI_NONE));
		assertEquals(1, usb.PrintBarCode("1234567890123456", usb.BCS_CODE93, 50, 2, usb.ALIGNMENT_LEFT, usb.BCS_HRI_NONE));
		assertEquals(1, usb.PrintBarCode("123456789012345678901", usb.BCS_CODE128, 50, 2, usb.ALIGNMENT_LEFT, usb.BCS_HRI_NONE));
		assertEquals(1, usb.PrintBarCode("123456", 99, 50, 2, usb.ALIGNMENT_LEFT, usb.BCS_HRI_NONE));
		assertEquals("", sent());
	}

	@Test
	public void printQRCodeSendsBothLayouts() {
		Rexodusb usb = connect();
		assertEquals(0, usb.PrintQRCode(1, 2, 3, 4, 5, 6, "QR"));
		String data = String.join("", Collections.nCopies(300, "A"));
		assertEquals(0, usb.PrintQRCode(40, 1, 2, data));
		// The six-argument form sends its ints as single bytes after 1D 6C; in the four-argument
		// form the length 300 appears as 2C 01, low byte first.
		assertEquals("1D 6C 01 02 03 04 05 06" + hex("QR") + " 1D 6C 40 01 01 02 2C 01" + hex(data), sent());
	}

	@Test
	public void printPDF417SendsDataAndTerminator() {
		Rexodusb usb = connect();
		assertEquals(0, usb.PrintPDF417(2, 3, "PDF417"));
		assertEquals("1D 6B 09 02 03" + hex("PDF417") + " 00", sent());
	}

	@Test
	public void printBitMapSendsRasterImage() throws Exception {
		Rexodusb usb = connect();
		// A 10x2 image takes 2 bytes per row and 2 rows. Pixel (0,0) gives 80 and pixel (9,0) at
		// 0x7F7F7F gives 40, but pixel (8,1) at 0x808080 stays 00. Alignment returns to left (1B
		// 61 00) afterwards.
		assertEquals(0, usb.PrintBitMap(image(10, 2, 0, 0, 0x000000, 9, 0, 0x7F7F7F, 8, 1, 0x808080), usb.ALIGNMENT_CENTER));
		assertEquals("1B 61 01 1D 76 30 00 02 00 02 00 80 40 00 00 1B 61 00", sent());
	}

	@Test
	public void printBitMapSendsLargeImagesIn64ByteChunks() throws Exception {
		Rexodusb usb = connect();
		assertEquals(0, usb.PrintBitMap(image(100, 50), usb.ALIGNMENT_RIGHT));
		// 100 pixels need 13 bytes per row, so 3 + 8 + 13 x 50 + 3 = 664 bytes go out as ten
		// 64-byte transfers and one of 24.
		List<Integer> chunks = new ArrayList<>(Collections.nCopies(10, 64));
		chunks.add(24);
		assertEquals(chunks, StandInPrinter.transfers);
		String bytes = sent();
		assertEquals("1B 61 02 1D 76 30 00 0D 00 32 00 00", bytes.substring(0, 35));
		assertEquals("00 1B 61 00", bytes.substring(bytes.length() - 11));
	}

	@Test
	public void printBitMapAnswersOneForAFileItCannotDecode() {
		// This makes Robolectric's BitmapFactory fail on undecodable data instead of returning a
		// placeholder bitmap.
		ShadowBitmapFactory.setAllowInvalidImageData(false);
		Rexodusb usb = connect();
		assertEquals(1, usb.PrintBitMap("/no/such/image.png", usb.ALIGNMENT_LEFT));
		assertEquals("", sent());
	}

	@Test
	public void printNvimageSendsImageNumberAndMode() {
		Rexodusb usb = connect();
		// On success PrintNvimage answers 4, not 0, after sending 1C 70, the image number and the
		// mode.
		assertEquals(4, usb.PrintNvimage(1, 3));
		assertEquals("1C 70 01 03", sent());
	}

	@Test
	public void nlineFeedFeedsLines() {
		Rexodusb usb = connect();
		assertEquals(0, usb.NlineFeed(5));
		assertEquals("1B 64 05", sent());
	}

	@Test
	public void cutsSendFullAndPartialCut() {
		Rexodusb usb = connect();
		assertEquals(0, usb.Fullcut());
		assertEquals(0, usb.Partialcut());
		assertEquals("1B 69 1B 6D", sent());
	}

	@Test
	public void printerStatusAsksTwiceAndAnswersNormal() {
		Rexodusb usb = connect();
		assertEquals(usb.STS_NORMAL, usb.PrinterStatus());
		assertEquals("10 04 02 10 04 04", sent());
	}

	@Test
	public void printerStatusReportsCoverAndPaperBits() {
		Rexodusb usb = connect();
		StandInPrinter.paperNearEnd = true;
		// The flags combine by bitwise OR: near end gives STS_PAPERNEAREMPTY, paper out adds
		// STS_PAPER_EMPTY, and an open cover gives STS_COVER_OPEN.
		assertEquals(usb.STS_PAPERNEAREMPTY, usb.PrinterStatus());
		StandInPrinter.paperOut = true;
		assertEquals(usb.STS_PAPERNEAREMPTY | usb.STS_PAPER_EMPTY, usb.PrinterStatus());
		StandInPrinter.paperNearEnd = false;
		StandInPrinter.coverOpen = true;
		assertEquals(usb.STS_COVER_OPEN | usb.STS_PAPER_EMPTY, usb.PrinterStatus());
	}

	@Test
	public void printingcompleteReadsTheStatusFrame() {
		Rexodusb usb = connect();
		assertEquals(0, usb.Printingcomplete(3));
		assertEquals("1B 51 42", sent());
		assertEquals(-3, usb.Printingcomplete(0));
	}

	@Test
	public void printerRebootSendsReset() {
		Rexodusb usb = connect();
		// PrinterReboot answers 2 on success.
		assertEquals(2, usb.PrinterReboot());
		assertEquals("1B 41", sent());
	}

	@Test
	public void closePortLeavesEveryCallAtStsErorr() throws Exception {
		Rexodusb usb = connect();
		usb.ClosePort();
		// After ClosePort every call answers STS_ERORR, and the check below shows that none sends
		// a byte.
		int[] codes = {usb.PrintNormal("x"), usb.PrintBarCode("123456", usb.BCS_CODE39, 50, 2, 0, 0),
				usb.PrintQRCode(1, 2, 3, 4, 5, 6, "QR"), usb.PrintQRCode(4, 1, 0, "QR"), usb.PrintPDF417(2, 3, "P"),
				usb.PrintBitMap(image(8, 1), 0), usb.PrintNvimage(1, 0), usb.NlineFeed(1), usb.Fullcut(),
				usb.Partialcut(), usb.PrinterStatus(), usb.Printingcomplete(1), usb.PrinterReboot()};
		for (int code : codes)
			assertEquals(usb.STS_ERORR, code);
		assertEquals("", sent());
	}
}
