/*
 * Runs the USB bulk transfers for a Rexodusb, using the connection, endpoints and mConnected flag
 * that Rexodusb manages.
 */
package com.welbenia.escpos.usblib;

class ConnectedThread extends Thread {
	final  Rexodusb  rexodusb;
	public ConnectedThread(Rexodusb rexodusb) {
		this.rexodusb = rexodusb;
	}
		public int  Write(byte[] senddata,int Len,int timeout){
		int    iRet = 0;
        if(rexodusb.mConnected==false)
        	return 0 ;
		// Returns the byte count from bulkTransfer, which is negative on failure; 0 is also
		// returned while not connected.
		iRet =  rexodusb.mConnection.bulkTransfer(rexodusb.mendpOUT, senddata, Len, timeout);		
	
		return iRet ;
		
	  }
	public int  Read(byte[] senddata,int Len,int timeout){
		int  iRet = 0 ;
		if(rexodusb.mConnected==false)
			return 0 ;
		
		iRet =  rexodusb.mConnection.bulkTransfer(rexodusb.mendpIN, senddata, Len, timeout);		
		
		return iRet ; 

	  }
}
