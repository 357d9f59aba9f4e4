/*
 * Drives a USB receipt printer through Android's USB host API, turning tagged text, bitmaps,
 * barcodes, QR and PDF417 data and status queries into ESC/POS-style byte commands. Callers build
 * it with a Context, call Initialize to get the UsbManager, then call OpenPort. OpenPort finds a
 * device with a listed vendor and product id, asks for permission if needed, claims its interface
 * and records the IN and OUT endpoints. Print paths hand their bytes to WriteData or Send_64Byte,
 * which use ConnectedThread's bulk transfers. Status and completion queries write a command and
 * read the reply the same way. The mConnected flag gates every print and status call, which return
 * STS_ERORR while it is false, and ClosePort clears it.
 */
package com.welbenia.escpos.usblib;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Iterator;

public class Rexodusb {
	/**
	 * Device search accepts only vendor VID[0] paired with one of the three PID entries.
	 */
	private static final int[] VID = new int[]{0x519};
	private static final int[] PID = new int[]{8211,8212,8213};
	private static final String TAG = "WELBENIA_USB";
	private static final String ACTION_USB_PERMISSION = "“com.android.example.USB_PERMISSION";	
	/**
	 * Both are set by Initialize; Con_USB and search_device dereference mUsbManager, so Initialize
	 * must run before OpenPort.
	 */
	private PendingIntent mPermissionIntent;
	private UsbManager mUsbManager;
	/**
	 * Leaves mContext null; Initialize calls mContext.getSystemService, so it needs an instance
	 * built with the Context constructor.
	 */
	public Rexodusb(){
		
	}
	private ConnectedThread mConnectedThread = null;
	/**
	 * Package-private because ConnectedThread reads the endpoints and connection directly on every
	 * transfer.
	 */
	UsbEndpoint  mendpIN = null;
	UsbEndpoint  mendpOUT = null;
	UsbDeviceConnection  mConnection = null;
	/**
	 * Set only after the interface is claimed and cleared first in ClosePort; while it is false
	 * ConnectedThread's transfers return 0.
	 */
	boolean mConnected = false ;
	private UsbInterface intf = null; 
	/**
	 * Charset used by ESC_POS_Parse to encode PrintNormal text; Setchar replaces it.
	 */
	private String mEnCodeSet = "EUC-KR";
	
	/**
	 * PrinterCheck returns STS_ERORR on failure or a bitwise OR of the other STS_ values; for
	 * example, cover open with paper empty gives 0x14.
	 */
	public final int STS_ERORR          = -1 ;
	public final int STS_NORMAL         =  0x00 ;
	public final int STS_COVER_OPEN     =  0x10 ;
	public final int STS_PAPER_EMPTY    =  0x04 ;
	public final int STS_PAPERNEAREMPTY =  0x02 ;

	/**
	 * These values choose the ESC a parameter in PrintingBitMap and PrintingBarCode; any other
	 * value is sent as left (0x00).
	 */
	public final int ALIGNMENT_LEFT     =  0x00 ;
	public final int ALIGNMENT_CENTER   =  0x01 ;
	public final int ALIGNMENT_RIGHT    =  0x02 ;

	/**
	 * These values choose the GS H parameter in PrintingBarCode; unknown values fall back to 0x00.
	 */
	public final int BCS_HRI_NONE       = 0x00 ;
	public final int BCS_HRI_ABOVE      = 0x01 ;
	public final int BCS_HRI_BELOW      = 0x02 ;
	public final int BCS_HRI_BOTH       = 0x03 ;

	/**
	 * PrintingBarCode maps these ids onto GS k type bytes 0x41 (UPCA) through 0x49 (CODE128), and
	 * the JAN ids share the EAN bytes.
	 */
	public final int BCS_UPCA           = 101 ;
	public final int BCS_UPCE           = 102 ;
	public final int BCS_EAN13          = 103 ;
	public final int BCS_JAN13          = 104 ;
	public final int BCS_EAN8           = 105 ;
	public final int BCS_JAN8           = 106 ;
	public final int BCS_CODE39         = 107 ;
	public final int BCS_ITF            = 108 ;
	public final int BCS_CODABA         = 109 ;
	public final int BCS_CODE93         = 110 ;
	public final int BCS_CODE128        = 111 ;

	private Context mContext = null;

	public Rexodusb(Context context){
		mContext = context;
	}

	public void Initialize() {

		mUsbManager = (UsbManager) mContext.getSystemService(Context.USB_SERVICE);
		// FLAG_CANCEL_CURRENT cancels any earlier PendingIntent for the same action before this
		// one is created.
		mPermissionIntent = PendingIntent.getBroadcast(mContext, 0, new Intent(ACTION_USB_PERMISSION), PendingIntent.FLAG_CANCEL_CURRENT);

	}
	
   /**
    * An encoding name the platform does not support makes ESC_POS_Parse write nothing, so
    * PrintNormal then returns 1.
    */
   public void Setchar(String encodeset){
	   mEnCodeSet = encodeset;
	   Log.i(TAG,"Setchar"+mEnCodeSet);
   }
	
	/**
	 * Returns 0 once a new connection is made and 1 otherwise; an already open port also returns
	 * 1, so 1 alone does not mean failure.
	 */
	public int OpenPort(){
		Log.i(TAG,"OpenPort");
		int res;
		if(mConnected == true){
			return 1;
		}
		res = Con_USB();
		Log.i(TAG,"OpenPort Res : "+Integer.toString(res));
		
		return res;
	}
	
	private int Con_USB(){
		UsbDevice device = null;
		device = search_device();
		if (device != null) {
			// Without permission the request is made and 1 is returned at once; the grant arrives
			// asynchronously, so OpenPort must be called again afterwards to reach connection_usb.
			if (mUsbManager.hasPermission(device) == false) {
				mUsbManager.requestPermission(device, mPermissionIntent);
				return 1 ;
			}else
				return connection_usb(device);
		}
		// Reached when no matching device is attached.
		return 1 ;
	}
	
	private int  connection_usb(UsbDevice device){

		if(device == null){
				Log.d(TAG, "1:Device null");
				return 1;
		}

		// Reset so that endpoints from a previous device never carry over into this connection.
		intf = null;
		mendpIN = null;
		mendpOUT = null;
		Log.d(TAG, "setDevice "+device);

		//여기서 이제 endpoint 및 기타 등등 초기화 작업을 하게 된다.

		if (device.getInterfaceCount() <= 0)
		{
			Log.e(TAG, "could not find interface");
			return 1;
		}
	
		int numInterfaces = device.getInterfaceCount();
		// Every interface is scanned. Endpoints found later overwrite earlier ones, intf ends as
		// the last interface, and any interface without endpoints aborts the connect with 1.
		for (int i = 0; i < numInterfaces; i++)
		{
			intf = device.getInterface(i);
            
			int numEndpoints = intf.getEndpointCount();
			if (numEndpoints <= 0)
				return 1;

			for (int j = 0; j < numEndpoints; j++)
			{
				UsbEndpoint ep = intf.getEndpoint(j);
				if (ep.getDirection() == UsbConstants.USB_DIR_IN)
					mendpIN = ep;
				else if (ep.getDirection() == UsbConstants.USB_DIR_OUT)
					mendpOUT = ep;
			}
		}

		mConnection = mUsbManager.openDevice(device);
		// claimInterface with force set to true detaches any kernel driver; on failure the opened
		// connection is closed before returning 1.
		if (mConnection == null || !mConnection.claimInterface(intf, true)) {
			Log.d(TAG, "Connection Fail");
			if (mConnection != null)
				mConnection.close();
			mConnection = null;
			return 1 ;
		}

		mConnectedThread = new ConnectedThread(this);
		mConnectedThread.start();	

		// Set last, so the transfer methods keep returning 0 until the interface is claimed.
		mConnected = true;
		return 0 ;		
	}
	
	private UsbDevice search_device(){
	    UsbDevice device=null;
		// getDeviceList is keyed by device name and HashMap order is unspecified, so with several
		// matching printers the chosen one is not fixed.
		HashMap<String, UsbDevice> deviceMap = mUsbManager.getDeviceList();  
		
		for (Iterator<String> i = deviceMap.keySet().iterator(); i.hasNext(); )
		{
			device = deviceMap.get(i.next());
			if ((device.getVendorId() == VID[0] && device.getProductId() == PID[0])||
				(device.getVendorId() == VID[0] && device.getProductId() == PID[1])||
				(device.getVendorId() == VID[0] && device.getProductId() == PID[2])	) 
			{
			   
				Log.d(TAG, "UsbDevice getVendorId : "+Integer.toString(device.getVendorId())+" getProductId : "+Integer.toString(device.getProductId()) );
				break;

			}else
			{
				// Cleared for each non-match, so an exhausted loop or an empty map returns null.
				device = null ;
				Log.d(TAG, "2:UsbDevice Null");
			}
			
		}

		return device ;
		
	  }
	public int PrintNormal(String Data){
		int ret = 0 ;
		if(mConnected == false)
			return STS_ERORR;
		ret = ESC_POS_Parse(Data);
       // ESC_POS_Parse returns the last write's result, so success depends only on the final
       // transfer; empty text or an unsupported charset leaves it 0 and gives 1.
       if(ret > 0)
    	   return 0 ;
       else
    	   return 1;

	}
	  /**
	   * Scans the encoded bytes for inline tags that start with ESC '|'. N resets; bC, 1C-4C, cA,
	   * rA, #uC, rvC and #fp map to ESC/POS commands. Every other byte is sent as its own one-byte
	   * transfer. The scan stops at the first -1, and the method returns the last write result. An
	   * unsupported encoding writes nothing and returns 0.
	   */
	  private int ESC_POS_Parse(String Data){
			String STemp ;
			int ret = 0 ;
			// String.format with %s turns a null Data into the text "null" rather than throwing.
			STemp = String.format("%s",Data); 
			byte buffer1[] = new byte[STemp.length()];
	          byte buffer2[] = new byte[1];
			try{
				buffer1 = STemp.getBytes(mEnCodeSet);			
				}
				catch(UnsupportedEncodingException e){
	             e.printStackTrace(); 	
	             return 0 ;
				}
			// For example, ESC '|' 'b' 'C' advances i by 3 and the loop step adds 1, so all four
			// bytes are consumed and ESC E 1 is sent. When ESC '|' is followed by an unknown tag,
			// no branch matches: only the ESC is dropped, and '|' and the rest go out as text.
			for(int i = 0 ; i<buffer1.length ; i++)	{
				if(buffer1[i] == 0x1b&& buffer1[i+1] == 0x7c){
					
					if(buffer1[i+2] == 0x4E){
						i+=2;
						ret = WriteData(ESCPOS_DEFAULT());
					}
					  else if(buffer1[i+2] == 0x62&& buffer1[i+3] == 0x43){
						  i+=3;
						  ret = WriteData(ESCPOS_BOLD(0x01));
					  }
					  else if(buffer1[i+2] == 0x31&& buffer1[i+3] == 0x43){
						  i+=3;
						  ret = WriteData(ESCPOS_EXCLAMATION(0x00));
					  }
					  else if(buffer1[i+2] == 0x32&& buffer1[i+3] == 0x43){
						  i+=3;
						  ret = WriteData(ESCPOS_EXCLAMATION(0x20));
					  }
					  else if(buffer1[i+2] == 0x33&& buffer1[i+3] == 0x43){
						  i+=3;
						  ret = WriteData(ESCPOS_EXCLAMATION(0x10));
					  }
					  else if(buffer1[i+2] == 0x34&& buffer1[i+3] == 0x43){
						  i+=3;
						  ret = WriteData(ESCPOS_EXCLAMATION(0x30));
					  }
					  else if(buffer1[i+2] == 0x63&& buffer1[i+3] == 0x41){
						  i+=3;
						  ret = WriteData(ESCPOS_JUSTFY(0x01));
					  }
					  else if(buffer1[i+2] == 0x72&& buffer1[i+3] == 0x41){
						  i+=3;
						  ret = WriteData(ESCPOS_JUSTFY(0x02));
					  }
					  else if(buffer1[i+2] == 0x23&& buffer1[i+3] == 0x75&& buffer1[i+4] == 0x43){
						  i+=4;
						  ret = WriteData(ESCPOS_UNDERLINE(0x01));
					  }
					
					  else if(buffer1[i+2] == 0x72&& buffer1[i+3] == 0x76&& buffer1[i+4] == 0x43){
						  i+=4;
						  ret = WriteData(ESCPOS_REVERSE(0x01));  
					  }
					  else if(buffer1[i+2] == 0x23&& buffer1[i+3] == 0x66&& buffer1[i+4] == 0x70){
						  i+=4;
						  ret = WriteData(ESCPOS_FEED_CUT());  
					  }
				}
				else{	
					// Each plain byte is its own bulk transfer with a 3000 ms timeout, reusing the
					// one-byte buffer.
					buffer2[0] = buffer1[i] ;
					ret = WriteData(buffer2);
				}
				// Only -1 stops the scan; 0 or other results let it continue.
				if(ret == -1) break ;
			}
			return ret ;
	  }
	  private byte[] ESCPOS_UNDERLINE(int Line){
			 byte buf[] = {0x1b, 0x2d,(byte) Line }; 
				return buf ;
	 }
	  
	  private byte[] ESCPOS_BOLD(int Bold){
			 byte buf[] = {0x1b, 0x45,(byte) Bold }; 
				return buf ;
	 }
	  private byte[] ESCPOS_EXCLAMATION(int Exclamation){
			 byte buf[] = {0x1b, 0x21,(byte) Exclamation }; 
				return buf ;
	 }
	  private byte[] ESCPOS_JUSTFY(int Justfy){
			 byte buf[] = {0x1b, 0x61,(byte) Justfy }; 
				return buf ;
	 }
	  private byte[] ESCPOS_FEED_CUT(){
			 byte buf[] = new byte[4]; 
				buf[0]= 0x1d;
				buf[1]= 0x56;
				buf[2]= 0x42;
				buf[3]= 0x0 ;
				
				return buf ;
	 }
	  private byte[] ESCPOS_REVERSE(int Reverse){
			 byte buf[] = {0x1d, 0x42,(byte) Reverse }; 
				return buf ;
	 }
	  
	/**
	 * Undoes every tag in one 15-byte write: bold, the ESC ! mode, alignment, underline and
	 * reverse are each set back to parameter 0.
	 */
	private byte[] ESCPOS_DEFAULT(){
		 byte buf[] = new byte[15]; 
		buf[0] = 0x1b ; buf[1] = 0x45 ; buf[2] = 0x00 ;  //bold 
		buf[3] = 0x1b ; buf[4] = 0x21 ; buf[5] = 0x00 ;  //exclamation
		buf[6] = 0x1b ; buf[7] = 0x61 ; buf[8] = 0x00 ;  // justfy none 0 left 1 CENTER 2 RIGHT
		buf[9] = 0x1b ; buf[10] = 0x2d ; buf[11] = 0x00 ; //underlie
		buf[12] = 0x1d ; buf[13] = 0x42 ; buf[14] = 0x00 ; //Reverse
		
		return buf ;
	 }
	  
	  /**
	   * FS p with the image number and mode, each cut to one byte.
	   */
	  private byte[] Nv_Image(int Number,int Mode){ 
			byte buf[] = {0x1C, 0x70,(byte) Number ,(byte) Mode}; 	
			
			return  buf;
		}  
	  private byte[] FEED(int Line){
			 byte buf[] = {0x1b, 0x64,(byte) Line }; 
				return buf ;
	 }
	  
	  	private byte[] ESCPOS_FULLCUT(){

			 byte buf[] = {0x1b, 0x69}; 

			 return buf ;
		}  
		private byte[] ESCPOS_PARTIALCUT(){

			 byte buf[] = {0x1b, 0x6d}; 
			 return buf ;
		}  
	public int  PrintNvimage(int Number,int Mode){
		int ret = 0 ;
		if(mConnected == false)
			return STS_ERORR;
		ret = WriteData(Nv_Image(Number,Mode));
		return ret ;
	}
	
	public int  PrintQRCode(int X,int Y,int W_TH,int N_TH,int Size,int Level,String strQrCode){
		int    ret = 0;
		if(mConnected == false)
			return STS_ERORR;
		// getBytes() without a charset uses the platform default, not mEnCodeSet. The result maps
		// to 1 only when WriteData returned 0, and to 0 for any other value, including a negative
		// error.
		ret = PrintQRCode(strQrCode.getBytes(),strQrCode.getBytes().length,X,Y,W_TH,N_TH,Size,Level);
		if( ret == 0 )
			return 1 ;
		return 0 ;
	}
	private int  PrintQRCode(byte[] Qrcode,int QrcodeLen,int X,int  Y,int W_TH,int N_TH,int Size,int Level){

			int i = 0 ;
			byte fcmd[] = new byte[8];
			int size = 0 ;

			byte sendBuf[] = null ;
			ByteBuffer buffer = null;

			// The buffer holds the 8 header bytes plus QrcodeLen; the public overload passes the
			// data length, so the copy below fits.
			size = QrcodeLen+fcmd.length;
			fcmd = new byte[size]; 

			// The header is GS 'l' followed by the six parameters, each cut to its low byte.
			fcmd[0] = 0x1d;    // GS
			fcmd[1] = 'l';
			fcmd[2] = (byte)X ;
			fcmd[3] = (byte)Y ;
			fcmd[4] = (byte)W_TH;
			fcmd[5] = (byte)N_TH;
			fcmd[6] = (byte) Size;  
			fcmd[7] = (byte) Level;    

			buffer = ByteBuffer.allocate(size);					

			sendBuf = buffer.array();

			for (i=0; i < 8; i++){
				sendBuf[i] = fcmd[i];
			}
			for (i=0; i < Qrcode.length; i++){
				sendBuf[i+8] = Qrcode[i];
			}
                   return WriteData(sendBuf);

	}
	public int  PrintQRCode(int Size,int Level,int QrcodeLen,String strQrCode){
		int    ret = 0;
		if(mConnected == false)
			return STS_ERORR;
		ret = PrintQRCode(strQrCode.getBytes(),Size,Level ,QrcodeLen);
		if( ret == 0 )
			return 1 ;
		return 0 ;
	}
	private int  PrintQRCode(byte[] Qrcode,int Size,int Level,int QrcodeLen){

			int i = 0 ;
			byte fcmd[] = new byte[8];
			int size = 0 ;

			byte sendBuf[] = null ;
			ByteBuffer buffer = null;
			int  SizeChange  = 0  ;
			byte SizeL     = 0  ;
			byte SizeH     = 0  ;
			byte nCountL   = 0  ;
			byte nCountH   = 0  ;

			// Size/0.125 is Size times 8, split into low and high bytes: Size 40 gives 320, so
			// SizeL is 64 and SizeH is 1.
			SizeChange = (int)(Size/0.125) ;
			SizeL = (byte)(SizeChange%256);
			SizeH = (byte)(SizeChange/256);

			// The data length goes out as two little-endian bytes; for example, 300 bytes give 44
			// and 1.
			nCountL = (byte)(Qrcode.length%256);
			nCountH = (byte)(Qrcode.length/256);				

			size = Qrcode.length+fcmd.length;
			fcmd = new byte[size]; 

			fcmd[0] = 0x1d;    // GS
			fcmd[1] = 'l';
			fcmd[2] = SizeL ;
			fcmd[3] = SizeH ;
			fcmd[4] = (byte)Level;
			// The QrcodeLen argument is sent as a single parameter byte; the real data length is
			// in the next two bytes.
			fcmd[5] = (byte)QrcodeLen ;
			fcmd[6] = nCountL ;  
			fcmd[7] = nCountH ;    

			buffer = ByteBuffer.allocate(size);					

			sendBuf = buffer.array();

			for (i=0; i < 8; i++){
				sendBuf[i] = fcmd[i];
			}
			for (i=0; i < Qrcode.length; i++){
				sendBuf[i+8] = Qrcode[i];
			}
                   return WriteData(sendBuf);

	}
	public int  PrintPDF417(int W_TH,int N_TH,String strPDF417Code){
		int ret  = 0 ;
		if(mConnected == false)
			return STS_ERORR;
		// Uses the same default-charset encoding and the same result mapping as PrintQRCode: 1
		// only for a write result of 0.
		ret = PrintPDF417(strPDF417Code.getBytes(),strPDF417Code.getBytes().length,W_TH,N_TH);
		if( ret == 0 )
			return 1 ;
		return 0 ;
	}
	private int  PrintPDF417(byte[] PDF417Code,int PDF417CodeLen,int W_TH,int N_TH){
		int i = 0 ;
	   byte fcmd[] ;
		int size = 0 ;

		byte sendBuf[] = null ;
		ByteBuffer buffer = null;

		// Only the first five bytes of fcmd are used. The frame is the 5-byte GS k 0x09 header,
		// the data and one trailing 0, so 10 data bytes make 16.
		size = PDF417CodeLen+6;
		fcmd = new byte[size];

		fcmd[0] = 0x1d;    // GS
		fcmd[1] = 'k';
		fcmd[2] = 0x9 ;
		fcmd[3] = (byte)W_TH;
		fcmd[4] = (byte)N_TH ;

		size = PDF417CodeLen+5+1;
		buffer = ByteBuffer.allocate(size);	


		sendBuf = buffer.array();
		for (i=0; i < 5; i++){
			sendBuf[i] = fcmd[i];
		}
		for (i=0; i < PDF417Code.length; i++){
			sendBuf[i+5] = PDF417Code[i];
		}
		// After the loop, i equals the data length, so this puts the terminating 0 in the last
		// slot.
		sendBuf[i+5] = 0 ;

		return WriteData(sendBuf);

	}

	/**
	 * Sends a buffer in pieces of at most 64 bytes, each with a 3000 ms timeout, and returns the
	 * last write result; for example, 150 bytes go out as 64, 64 and 22.
	 */
	private int Send_64Byte(byte[] Buffer) {

		int i = 0 ;
		int iRet = -1 ;
		int iImageSize  = Buffer.length;
		int iImageSizeA = 0 ;
		int iOffset = 0 ;
		byte buf_64byte [] = new byte[64];
		
		Log.d(TAG, "Image Size : "+Integer.toString(iImageSize) );
		// send the image in chunks of at most 64 bytes
		while (iOffset < iImageSize) {
			// Counts the bytes left, capped at 64; both branches copy into the same reused buffer,
			// and only the first iImageSizeA bytes are written.
			iImageSizeA = iImageSize - iOffset ;
			if (iImageSizeA > 64) {
				iImageSizeA = 64;
				
				for (i = 0; i < iImageSizeA; i++) {
					buf_64byte[i] = Buffer[i+iOffset];
				}
			} else {
				for (i = 0; i < iImageSizeA; i++) {
					buf_64byte[i] = Buffer[i+iOffset];
				}
			}
	
			iRet = WriteData(buf_64byte,iImageSizeA,3000);
			Log.d(TAG, "Image Write Res : "+Integer.toString(iRet) );
			// Only -1 stops early; an empty buffer skips the loop and returns -1.
			if(iRet == -1)
				break ;
			iOffset += iImageSizeA ;
		}
		return iRet;
	}
	
	  /**
	   * Has no connected check of its own; ConnectedThread.Write returns 0 when not connected.
	   */
	  private int  WriteData(byte[] senddata,int senddatalen,int timeout){
    return mConnectedThread.Write(senddata,senddatalen,timeout);
	  }
	  public int  PrintBitMap(String Name,int alignment){
		  int ret = 0 ;
		  if(mConnected == false)
			  return STS_ERORR;
		  ret = PrintingBitMap(Name,alignment);
		  // PrintingBitMap returns 0 for an undecodable file or a zero-sized image, which maps to
		  // 1 here.
		  if(ret > 0)
			  return 0 ;
		  else
			  return 1 ;
	  }
	private int PrintingBitMap(String bitmapName ,int alignment) {

		int m = 0, n = 0;

		byte[] Ch = null;
		int i = 0, iCount_Ch = 0;
		int imgHeigth = 0;

		int iFindWidth = 0;
		int iWidth = 0;
		int iFlgWidth = 0 ;
		int iBitCount = 0 ;

		Bitmap myBitmap = BitmapFactory.decodeFile(bitmapName);

		if(myBitmap == null)
			return 0 ;
		Log.d(TAG, "Image Name : "+bitmapName );
		iWidth  = myBitmap.getWidth() ;
		imgHeigth = myBitmap.getHeight();

		iFlgWidth = 0 ;
		if(myBitmap.getWidth() % 8 != 0)
			iFlgWidth = 1 ;
		else
			iFlgWidth = 0 ;
		imgHeigth = myBitmap.getHeight();

		// The size is 14 fixed bytes (3 for alignment, 8 for the raster header, 3 for the closing
		// alignment) plus ceil(width/8) bytes per row. A 100x50 image needs 13 bytes per row, so
		// 14 + 650 = 664.
		iCount_Ch = 14 + ((iWidth / 8+iFlgWidth) * (imgHeigth));

		if(iCount_Ch <= 14)
			return 0 ;


		Ch = new byte[iCount_Ch];
		Log.d(TAG, "Image SizeA : "+Integer.toString(iCount_Ch) );



		if (alignment == ALIGNMENT_CENTER){
			Ch[0] = 0x1B;
			Ch[1] = 0x61;
			Ch[2] = 0x01;
		}
		else if (alignment == ALIGNMENT_RIGHT)
		{
			Ch[0] = 0x1B;
			Ch[1] = 0x61;
			Ch[2] = 0x02;
		}else{
			Ch[0] = 0x1B;
			Ch[1] = 0x61;
			Ch[2] = 0x00;
		}

		// Row width in bytes, rounded up: 100 pixels give 13.
		iFindWidth = iWidth;
		if(iFindWidth % 8 != 0)
			iFindWidth = iFindWidth / 8 + 1 ;
		else
			iFindWidth = iFindWidth / 8 ;
		// raster image header follows the alignment command
		i = 2 ;
		// GS v 0 0, then the width and height as low/high byte pairs; the (byte) cast keeps the
		// low 8 bits, so 13 bytes by 50 rows writes 13, 0, 50, 0.
		i+=1 ;Ch[i] = 0x1D;
		i+=1 ;Ch[i] = 0x76;
		i+=1 ;Ch[i] = 0x30;
		i+=1 ;Ch[i] = 0x00;
		i+=1 ;Ch[i] = (byte)iFindWidth;
		i+=1 ;Ch[i] = (byte)(iFindWidth / 256) ;
		i+=1 ;Ch[i] = (byte)(imgHeigth);
		i+=1 ;Ch[i] = (byte)(imgHeigth / 256);
		i+=1 ;

		if (Ch[0] <= 0)
			return 0 ;

		// Ch starts zeroed, so adding each bit into Ch[i] builds the byte; the shift 7 - n%8 puts
		// the leftmost pixel in the most significant bit.
		for (m = 0; m < imgHeigth; m++) {
			iBitCount = 0 ;

			for (n = 0; n < iWidth; n++) {
				int pix = myBitmap.getPixel(n, m);
				int imgcolor = 0 ;

				// A pixel becomes dot 1 unless red, green and blue all exceed 0x7F; alpha is not
				// examined.
				if (Red(pix) > 0x7F  && Green(pix) > 0x7F && Blue(pix) > 0x7F) {
					imgcolor = 0 ;
				} else {
					imgcolor = 1 ;
				}
				Ch[i]    += (imgcolor<<(7-n%8));

				if(iBitCount == 7){
					i+=1 ;
					iBitCount = 0 ;
				} else {
					iBitCount += 1 ;
				}
			}
			// A partly filled last byte is closed off, so every row starts on a byte boundary and
			// matches the rounded-up width in the header.
			if(iBitCount != 0)
			    i+=1 ;
		}
		// Ends with ESC a 0 to restore left alignment; these three bytes fill the buffer exactly
		// to iCount_Ch.
		Ch[i] = 0x1B;
		i+=1 ; Ch[i] = 0x61;
		i+=1 ; Ch[i] = 0x00;
		return  Send_64Byte(Ch);

	}
	/**
	 * Green, Blue and Red each extract one 8-bit channel from the packed ARGB int that getPixel
	 * returns.
	 */
	private int Green(int color) {

		return (0xFF00 & color) >> 8;
	}
	private  int Blue(int color) {

		return 0xFF & color;
	}

	private int Red(int color) {
		return (0xFF0000 & color) >> 16;
	}
	public int  PrinterStatus(){
		if(mConnected == false)
			return STS_ERORR;
	  // Each read attempt uses a 1000 ms timeout.
	  return PrinterCheck(1000);
	}
	/**
	 * timeout is in seconds. The result is 0 for a complete reply, -2 for a write failure, -3 for
	 * no reply in time, -4 for a malformed reply, and STS_ERORR when not connected.
	 */
	public int  Printingcomplete(int timeout){
		if(mConnected == false)
			return STS_ERORR;
		int iRet = 0 ;
		iRet = PrintingcompleteCheck(timeout);
		
	  return iRet ;
	}
	
	private int  PrintingcompleteCheck(int timeout){		
		int iRet = -1;
		byte buff[] = new byte[20];
		int rxHeadIdx = 0,len = 0,stop = 0;
		long startTime = 0 ;
		
		byte Rcv_PrinterCheckBuf[] = new byte[20];
		byte cmd[] = new byte[3];
		
	
		cmd[0] = 0x1B;
		cmd[1] = 'Q';
		cmd[2] = 'B';
			// A 13-byte read with a 500 ms timeout first drains any stale reply; its result is
			// ignored.
			mConnectedThread.Read(buff,0x0D,500);
			
			iRet = mConnectedThread.Write(cmd,cmd.length,3000);
		    if (iRet > 0)
		    {
		    	// Elapsed time is counted in whole seconds, so the wait can end up to almost a
		    	// second early: with timeout 5 and a start at 10.9 s, the loop stops at 15.0 s.
		    	startTime = System.currentTimeMillis() / 1000; 
		    	while(((System.currentTimeMillis() / 1000) - startTime) < timeout) {
		    		
		    	// Reads one byte at a time with a 200 ms timeout, so len is at most 1.
		    	len = mConnectedThread.Read(buff, 1, 200);
		    		
				if(len > 0){
					
					for(int i=0;i<len;i++){
						// Collection starts at the first 0x02 and keeps every byte after it,
						// including any later 0x02.
						if(buff[i] == 0x02){						
							stop = 1 ;
						}
						if(stop == 1){
							Rcv_PrinterCheckBuf[rxHeadIdx++] =buff[i] ;
						}
						
						
					}
					if(stop == 1){
						
		    			// A frame is complete once its last byte is 0x03. Thirteen bytes from 0x02
		    			// to 0x03 give 0, any other length gives -4, and either way the method
		    			// returns at once.
		    			if (Rcv_PrinterCheckBuf[rxHeadIdx-1] == 0x03)
						{
		    					if(rxHeadIdx == 13){
		    						if(Rcv_PrinterCheckBuf[0] == 0x02 && Rcv_PrinterCheckBuf[12] == 0x03){
		    							iRet = 0;
		    						}
		    						else{
					    			    iRet = -4;
		    						}
		    					}
		    					else{
					    			    iRet = -4;
		    					}
						return iRet;
							
						}

					}
							
				}
			}
			// Reached only when time runs out without a frame ending in 0x03.
			iRet = -3;//read if time out
		    }
		    else
		    {
		    	iRet = -2;//Write Data error
		    }
	
		return iRet ;
		
	  }
	public int  PrinterReboot(){
		if(mConnected == false)
			return STS_ERORR;
      // Returns the raw write result of ESC A: the byte count, or a negative value on failure.
      return PrinterReset();
	}
	
	private int  PrinterReset(){
		int iRet;
		
		  byte    cmd[] = new byte[2];

		    cmd[0] = 0x1B; cmd[1] = 0x41;
		   iRet = mConnectedThread.Write(cmd,cmd.length,3000);// usb write
		return iRet ; 		
		
	  }
	/**
	 * Sends DLE EOT 2 and then DLE EOT 4, each up to three times with a 200 ms pause before a
	 * one-byte read, then combines the two reply bytes into STS_ flags.
	 */
	private int PrinterCheck(int timeout) {
		int iRet = 0x00;
		int iWriteFlag = -1;

		byte Rcv_PrinterCheckBuf[] = new byte[1];
		byte Rcv_PrinterCheckBuf2[] = new byte[1];
		byte PrinterCheck_Cmd1[] = new byte[3];
		byte PrinterCheck_Cmd2[] = new byte[3];

	
		PrinterCheck_Cmd1[0] = 0x10;
		PrinterCheck_Cmd1[1] = 0x04;
		PrinterCheck_Cmd1[2] = 0x02; 

		PrinterCheck_Cmd2[0] = 0x10;
		PrinterCheck_Cmd2[1] = 0x04;
		PrinterCheck_Cmd2[2] = 0x04; 

		iWriteFlag=-1;
		for (int Nretry = 0; Nretry < 3; Nretry++) {


			iWriteFlag = mConnectedThread.Write(PrinterCheck_Cmd1, PrinterCheck_Cmd1.length, 3000);

			// A write that returns exactly -1 aborts with -1 at once; any other result goes on to
			// the read.
			if (iWriteFlag == -1) {
				iRet = -1;
				return iRet;
			}

			try {
				Thread.sleep(200);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}

			iWriteFlag = mConnectedThread.Read(Rcv_PrinterCheckBuf, Rcv_PrinterCheckBuf.length, timeout);
			
			// Any received byte ends the retries. A read of 0 bytes is retried, and if it is still
			// 0 after three tries it is accepted with the buffer left at 0.
			if (iWriteFlag > 0) {
				break;
			}
		}
		// Only a negative last read fails here.
		if(iWriteFlag < 0){
			iRet = -1;
			return iRet ;
		}

		for (int Nretry = 0; Nretry < 3; Nretry++) {
			iWriteFlag = -1;

			iWriteFlag = mConnectedThread.Write(PrinterCheck_Cmd2, PrinterCheck_Cmd2.length, 3000);
			if (iWriteFlag == -1) {
				iRet = -1;
				return iRet;
			}
			try {
				Thread.sleep(200);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}

			iWriteFlag = mConnectedThread.Read(Rcv_PrinterCheckBuf2, Rcv_PrinterCheckBuf2.length, timeout);

			if (iWriteFlag > 0) {
				break;
			}
		}
		if(iWriteFlag < 0){
			iRet = -1;
			return iRet ;
		}
		    
		// A reply of 0x12 or 0x72 counts as normal; any other byte, including an untouched 0, is
		// reported as cover open.
		if((Rcv_PrinterCheckBuf[0] ==0x12 || Rcv_PrinterCheckBuf[0] ==0x72)){    
				iRet = STS_NORMAL  ;
		}
		else
		{          	

			iRet = STS_COVER_OPEN  ;
		}

		// 0x1C adds near-empty, 0x70 adds paper empty and 0x7C adds both; 0x10 and any other byte
		// add nothing. For example, 0x12 followed by 0x70 gives 0x04.
		if(Rcv_PrinterCheckBuf2[0] != 0x10){
			if(Rcv_PrinterCheckBuf2[0] == 0x1C) {iRet = (iRet | STS_PAPERNEAREMPTY);}
			if(Rcv_PrinterCheckBuf2[0] == 0x70) {iRet = (iRet | STS_PAPER_EMPTY);}
			if(Rcv_PrinterCheckBuf2[0] == 0x7C) {iRet = (iRet | STS_PAPERNEAREMPTY | STS_PAPER_EMPTY);}
		}

		return iRet ;
		
	  }
	public int  PrintBarCode(String Data,int codetype,int height,int width,int alignment,int position){
		if(mConnected == false)
			return STS_ERORR;
		int ret = 0 ;
		ret = PrintingBarCode(Data.getBytes(),Data.getBytes().length,codetype,height,width,alignment,position);
		  // 200 is PrintingBarCode's code for a bad length or an unknown type and gives 1; any
		  // write result, success or failure, gives 0.
		  if(ret == 200)
			  return 1 ;
		  else
			  return 0 ;
	  }
	private int PrintingBarCode(byte buffer[],int bufferlength,int codetype,int height,int width,int alignment,int position){
		int i = 0, k = 0, j = 0;
		int inPos = 0;

		// Only the first inPos bytes of this header buffer are copied into the frame that is sent.
		byte fcmd1[] = new byte[bufferlength+15];
		j = bufferlength;


			// Frame order: ESC a alignment, GS H HRI position, GS w width, GS h height, GS k, the
			// type byte, the length, then the data.
			if (alignment == ALIGNMENT_CENTER)
			{
				fcmd1[inPos] = 0x1B;
				inPos+=1 ;
				fcmd1[inPos] = 0x61;
				inPos+=1 ;
				fcmd1[inPos] = 0x01;
				inPos+=1 ;
			}
			else if (alignment == ALIGNMENT_RIGHT)
			{
				fcmd1[inPos]= 0x1B;
				inPos+=1 ;
				fcmd1[inPos] = 0x61;
				inPos+=1 ;
				fcmd1[inPos] = 0x02;
				inPos+=1 ;
			}
			else
			{
				fcmd1[inPos] = 0x1B;
				inPos+=1 ;
				fcmd1[inPos] = 0x61;
				inPos+=1 ;
				fcmd1[inPos] = 0x00;
				inPos+=1 ;
			}
			
			if (position == BCS_HRI_ABOVE)
			{
				
				fcmd1[inPos] = 0x1D;				
				inPos+=1 ;
				fcmd1[inPos] = 0x48;
				inPos+=1 ;
				fcmd1[inPos] = 0x01;
				inPos+=1 ;
			}
			else if (position == BCS_HRI_BELOW)
			{
				
				fcmd1[inPos] = 0x1D;
				inPos+=1 ;
				fcmd1[inPos] = 0x48;
				inPos+=1 ;
				fcmd1[inPos] = 0x02;
				inPos+=1 ;
			}
			else if (position == BCS_HRI_BOTH)
			{
				fcmd1[inPos] = 0x1D;
				inPos+=1 ;
				fcmd1[inPos] = 0x48;
				inPos+=1 ;
				fcmd1[inPos] = 0x03;
				inPos+=1 ;
			}
			else
			{
				
				fcmd1[inPos] = 0x1D;
				inPos+=1 ;
				fcmd1[inPos] = 0x48;
				inPos+=1 ;
				fcmd1[inPos] = 0x00;
				inPos+=1 ;
			}
			fcmd1[inPos] = 0x1D;
			inPos+=1 ;
			fcmd1[inPos] = 0x77;
			inPos+=1 ;		
			fcmd1[inPos] =  (byte)width;
			inPos+=1 ;
			
			fcmd1[inPos] = 0x1D;
			inPos+=1 ;
			fcmd1[inPos] = 0x68;
			inPos+=1 ;
			fcmd1[inPos] =  (byte)height;
			inPos+=1 ;
			
			fcmd1[inPos] = 0x1D;
			inPos+=1 ;
			fcmd1[inPos] = 0x6B;
			inPos+=1 ;


			// UPC takes 11 or 12 bytes, EAN-13 12 or 13, EAN-8 7 or 8. ITF needs an even length,
			// CODE93 at most 15 bytes and CODE128 at most 20. An unknown type returns 200 without
			// writing.
			if (codetype == BCS_UPCA)
			{
				fcmd1[inPos] = 0x41;
				inPos+=1 ;
				if (bufferlength < 11 || bufferlength > 12)		return 200 ;
			}
			else if(codetype == BCS_UPCE)
			{
				fcmd1[inPos]    = 0x42;
				inPos+=1 ;
				if (bufferlength < 11 || bufferlength > 12)		return 200 ;
			}
			else if(codetype == BCS_EAN13 || codetype == BCS_JAN13)
			{
				fcmd1[inPos]    = 0x43;
				inPos+=1 ;
				if (bufferlength < 12 || bufferlength > 13)		return 200;
			}
			else if(codetype == BCS_EAN8 || codetype == BCS_JAN8)
			{
				fcmd1[inPos]    = 0x44;
				inPos+=1 ;
				if (bufferlength < 7 || bufferlength > 8)		return 200;
			}
			else if(codetype == BCS_CODE39)
			{
				fcmd1[inPos]    = 0x45;
				inPos+=1 ;
			}
			else if(codetype == BCS_ITF)
			{
				fcmd1[inPos] = 0x46;
				inPos+=1 ;
				if (bufferlength % 2 != 0)		return 200 ;
			}
			else if(codetype == BCS_CODABA)
			{
				fcmd1[inPos] = 0x47;
				inPos+=1 ;
			}
			else if(codetype == BCS_CODE93)
			{
				fcmd1[inPos] = 0x48;
				inPos+=1 ;
				if (bufferlength > 15)		return 200;
			}
			else if(codetype == BCS_CODE128)
			{
				fcmd1[inPos] = 0x49;
				inPos+=1 ;
				if (bufferlength > 20)		return 200;
			}
			else			return 200;
			// CODE128 is recognised by the type byte just written. Its length byte also counts the
			// two prefix bytes '{' 'B', so "12345" sends length 7 in a 23-byte frame.
			if (fcmd1[inPos-1] == 0x49)
			{
				fcmd1[inPos] = (byte)(bufferlength + 2);
				inPos+=1 ;
				fcmd1[inPos] = 0x7B;
				inPos+=1 ;
				fcmd1[inPos] = 0x42;
				inPos+=1 ;
			}
			else
			{
				fcmd1[inPos] = (byte)bufferlength;
				inPos+=1 ;
			}
		
		

		
		ByteBuffer  comBoutBuffer = null ;
		byte sendBuf[] = null;

		k = inPos+j;
		
		comBoutBuffer = ByteBuffer.allocate(k);
        sendBuf = comBoutBuffer.array();
        
		for (i=0; i < inPos; i++){
			
			sendBuf[i] = fcmd1[i];
		}
		for (i=0; i < buffer.length; i++){
			sendBuf[i+inPos] = buffer[i];
		}
		
		return WriteData(sendBuf);
	}
	
	//Byte Buffer
	private int  WriteData( byte[] senddata){

		// Returns 0 when disconnected; otherwise it returns the bulk transfer result for the whole
		// array, using a 3000 ms timeout.
		if(mConnected == false)
			return 0 ;
		int  state = 0  ;
	
		state = mConnectedThread.Write(senddata,senddata.length,3000);

		return  state;
	  }
	/**
	 * NlineFeed, Fullcut and Partialcut share one mapping: STS_ERORR when disconnected, 0 when the
	 * write moved any bytes, and 1 otherwise.
	 */
	public int  NlineFeed(int Line){
		int ret = 0 ;
		if(mConnected == false)
			return STS_ERORR;
	      ret = WriteData(FEED(Line));
	     if( ret > 0)
		      return 0 ;
	     else
	    	 return 1 ;
      }
	  public int  Fullcut(){
			int ret = 0 ;
			if(mConnected == false)
				return STS_ERORR;
		      ret = WriteData(ESCPOS_FULLCUT());
		     if( ret > 0)
			      return 0 ;
		     else
		    	 return 1 ;
	      }
	  public int  Partialcut(){
			int ret = 0 ;
			if(mConnected == false)
				return STS_ERORR;
		      ret = WriteData(ESCPOS_PARTIALCUT());
		     if( ret > 0)
			      return 0 ;
		     else
		    	 return 1 ;
        }
	public void ClosePort(){
		if(mConnected == true){
		try{
			// Waits 500 ms before tearing down; an interrupt is only logged and the close
			// continues.
			Thread.sleep(500);
		}catch(InterruptedException e){		
			e.printStackTrace();
		}
		
			// Cleared before the interface is released, so transfers made afterwards return 0
			// instead of using a closed connection; intf and the endpoint fields keep their values
			// until connection_usb resets them.
			mConnected = false;
		mConnection.releaseInterface(intf);
		mConnection.close();	
		if(mConnectedThread != null)
		{
			if(mConnectedThread.isAlive())
				mConnectedThread.interrupt();
		}
		mConnection = null;
		}

	}
	
}
