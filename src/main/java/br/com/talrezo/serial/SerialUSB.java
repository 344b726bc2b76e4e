/*
 * Finds a USB PIN pad, gets permission for it, opens it as a 115200-baud serial port, and probes
 * it by sending CAN (0x18) and expecting EOT (0x04) back. Received bytes arrive on the library's
 * read callback and are appended to the shared dados buffer under the object's lock; readFromUsb
 * polls dadosSize, then copies the bytes out and clears the buffer. serialOpen blocks until
 * mThreadTerminate is set, either by validaPinpad directly or through UsbReceiver after the
 * permission broadcast. serialTx and serialRx return -7 until serialOpen has opened a device.
 */
package br.com.talrezo.serial;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;

import br.com.talrezo.logs.Logs;

import com.felhr.usbserial.UsbSerialDevice;
import com.felhr.usbserial.UsbSerialInterface;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;

/**
 * Classe que implementa a comunicação com serial na interface USB
 * 
 */
public class SerialUSB implements ISerialDevices {

	/**
	 * Must equal the action UsbReceiver checks, since both the pending intent and the registered
	 * filter use it.
	 */
	private static final String ACTION_USB_PERMISSION = "br.com.talrezo.Aplicacao.USB_PERMISSION";
	private static final int ETB = 0x17;
	private static final int SYN = 0x16;

	private PendingIntent mPermissionIntent;
	/**
	 * Cleared before a permission request and set by validaPinpad, possibly from the receiver
	 * callback; volatile so serialOpen's sleep loop sees the change.
	 */
	private volatile boolean mThreadTerminate;
	/**
	 * Outcome of the last device check: 0 means pin pad found, -82 means open or probe failed,
	 * -205 means no device or not a pin pad.
	 */
	private int mReturnCode;

	/**
	 * Protected so UsbReceiver can fill in the device and manager when they are still null.
	 */
	protected UsbDevice mDevice = null;
	protected UsbManager mManager = null;
	private UsbDeviceConnection mConnection = null;
	private Object mSystemService = null;
	private UsbSerialDevice serialDevice = null;
	/**
	 * Replaced with a fresh 2052-byte array by clearBytes; it is null until the first open.
	 */
	private byte[] dados = null;
	/**
	 * Volatile so the polling loops can watch it grow without taking the lock.
	 */
	private volatile int dadosSize = 0;
	private UsbSerialInterface.UsbReadCallback mCallback = new UsbSerialInterface.UsbReadCallback() {
		@Override
		public void onReceivedData(byte[] buffer) {
			// Empty deliveries are dropped; the log below reads buffer[0].
			if (0 == buffer.length)
				return;
			Logs.PP_Log("serialRx USB callback " + String.format("[%02X]", buffer[0]) + " length " + buffer.length);
			appendBytes(buffer);
		}
	};

	private Context mContext;

	public SerialUSB(Context context) {
		this.mContext = context;
		this.mSystemService = this.mContext.getSystemService(Context.USB_SERVICE);
	}

	/**
	 * Requires mManager and mDevice to be set; returns false without permission.
	 */
	private boolean OpenUsb() {
		if (!mManager.hasPermission(this.mDevice)) {
			Logs.PP_Log("OpenUsb: mManager sem permissão.");
			return false;
		}

		mConnection = mManager.openDevice(this.mDevice);
		if (mConnection == null) {
			Logs.PP_Log("OpenUsb: mConnection é nulo.");
		}

		return openSerial();
	}

	/*
	 * testar conectividade PIN-PAD em interfaces USB
	 */
	private boolean TestTransfer() {
		// Sends CAN, waits up to about 1 s in 50 ms steps for any reply, and succeeds only if the
		// first byte is EOT. The buffer is cleared on both paths, so the probe reply does not
		// reach the next serialRx.
		byte[] buf = { 0x18 }; // CAN

		serialDevice.write(buf);

		long timeout = System.currentTimeMillis() + 1000;

		// Aguarda até timeout 1 segundo.
		while (dadosSize <= 0) {
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				// Do nothing.
			}

			if (timeout <= System.currentTimeMillis()) {
				break;
			}
		}

		if (dadosSize <= 0) {
			Logs.PP_Log("USB bulkTransfer rcv count == " + dadosSize);
			return false;
		}

		if (dados[0] != 0x04) { // EOT
			// Monta uma string para visualização dos dados recebidos.
			StringBuilder sb = new StringBuilder();
			sb.append("dados: ");
			for (int i = 0; i < dadosSize; i++) {
				sb.append(String.format("[0x%02X]", dados[i]));
			}
			Logs.PP_Log(sb.toString());
			clearBytes();
			return false;
		}

		clearBytes();
		return true;
	}

	/**
	 * Copies only what fits and drops the rest: with 2052 slots, dadosSize 2000 and a 100-byte
	 * buf, livre is 52, so 52 bytes are kept and 48 discarded.
	 */
	private synchronized void appendBytes(byte[] buf) {
		int livre = this.dados.length - this.dadosSize;
		int count = Math.min(buf.length, Math.max(livre, 0));
		if (count < buf.length) {
			Logs.PP_Log("serialRx USB buffer cheio, " + (buf.length - count) + " bytes descartados");
		}
		if (count <= 0) {
			return;
		}
		System.arraycopy(buf, 0, this.dados, this.dadosSize, count);
		this.dadosSize += count;
	}

	private synchronized void clearBytes() {
		// Allocates a new array instead of zeroing, so a reader's earlier copy is unaffected.
		this.dados = new byte[2048 + 4];
		this.dadosSize = 0;
	}

	private boolean openSerial() {

		// The library chooses a driver for the device; a null result means it is unsupported.
		serialDevice = UsbSerialDevice.createUsbSerialDevice(mDevice, mConnection);

		if (serialDevice == null || !serialDevice.open()) {
			Logs.PP_Log("OpenSerial: " + "serialDevice == null || !serialDevice.open()");
			return false;
		}

		// Must run before read(mCallback), because appendBytes writes into dados.
		clearBytes();

		serialDevice.setBaudRate(115200);
		serialDevice.setDataBits(8);
		serialDevice.setStopBits(1);
		// Parity and flow control are set to 0, with 8 data bits and 1 stop bit.
		serialDevice.setParity(0);
		serialDevice.setFlowControl(0);
		serialDevice.read(mCallback);
		return true;
	}

	/*
	 * Loop até esgotar o timeout ou receber os dados ou ocorrer uma excessão
	 * timeout é definido em milissegundos
	 */
	private int readFromUsb(final long end, byte[] buffer) {
		// end is a relative wait in ms, raised to at least 100.
		long timeout = end;
		int len = 0;
		// Deve haver um tempo mínimo de leitura da porta.
		if (timeout < 100) {
			timeout = 100;
		}
		timeout += System.currentTimeMillis();
		int dadosSizeRx = 0;
		int contaSub = 0;
		// Each time more bytes appear, the deadline resets to 100 ms from now, and at most three
		// such growths are waited for. Example: end 50 becomes 100 ms; bytes at 30 ms move the
		// deadline to 130 ms; if nothing more comes, the loop ends there.
		while (timeout > System.currentTimeMillis() && contaSub < 3) {
			int dadosSizeAtual = dadosSize;
			if (dadosSizeAtual > dadosSizeRx) {
				contaSub++;
				dadosSizeRx = dadosSizeAtual;
				timeout = 100;
				timeout += System.currentTimeMillis();
			}
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				Logs.PP_Log("serialRx loop erro: " + e.getMessage());
			}
		}

		// Held so the callback cannot append between the copy and the clear; bytes beyond
		// buffer.length are lost when cleared.
		synchronized (this) {
			len = Math.min(Math.min(dadosSize, this.dados.length), buffer.length);
			System.arraycopy(this.dados, 0, buffer, 0, len);
			clearBytes();
		}
		rxlog(buffer, len);
		return len;
	}

	private void rxlog(byte[] buf, int size) {
		Logs.PP_Log(String.format(Locale.US, "serialRx USB bulkTransfer recv: %d bytes", size));

		for (int i = 0; i < size; i++) {
			byte b = buf[i];

			// Only logs where SYN or ETB control bytes appear; the data is not changed.
			if (b == SYN || b == ETB) {
				Logs.PP_Log(String.format(Locale.US, "serialRx Pkt Control char [%02X] received at %d", b, i));
			}
		}
	}

	@Override
	public int serialClose() {
		int ret = 0;

		// Fecha a porta de comunicação.
		if (null != serialDevice) {
			serialDevice.close();
			serialDevice = null;
		}

		// Fecha a Conexão.
		if (null != this.mConnection) {
			this.mConnection.close();
			this.mConnection = null;
		}

		return ret;
	}

	@Override
	public int serialListen() {
		return 0;
	}

	@Override
	public int serialOpen() {
		// Returns -82 when no USB device is attached, otherwise the mReturnCode of the last device
		// tried.
		mManager = (UsbManager) mSystemService;
		mPermissionIntent = PendingIntent.getBroadcast(this.mContext, 0, new Intent(ACTION_USB_PERMISSION), 0);
		IntentFilter filter = new IntentFilter();
		filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
		filter.addAction(ACTION_USB_PERMISSION);

		HashMap<String, UsbDevice> deviceList = mManager.getDeviceList();
		Iterator<UsbDevice> deviceIterator = deviceList.values().iterator();

		Logs.PP_Log(deviceList.size() + " dispositivo(s) USB");

		if (!deviceIterator.hasNext()) { // nenhum dispositivo conectado...
			Logs.PP_Log("Nenhum PIN-pad USB conectado");
			return -82;
		}
		UsbReceiver usbReceiver = new UsbReceiver(this);
		mContext.getApplicationContext().registerReceiver(usbReceiver, filter);

		while (deviceIterator.hasNext()) {
			mDevice = deviceIterator.next();

			// A pin pad without permission triggers an async request that UsbReceiver finishes;
			// the other branches set mThreadTerminate at once, so the wait loop is skipped.
			if (!mManager.hasPermission(mDevice) && DispositivoUsb.isPinpad(mDevice.getVendorId())) {
				mThreadTerminate = false;
				mManager.requestPermission(mDevice, mPermissionIntent);
			} else if (DispositivoUsb.isPinpad(mDevice.getVendorId())) {
				validaPinpad();
			} else {
				mReturnCode = -205;
				mThreadTerminate = true;
			}

			while (!mThreadTerminate) {
				try {
					Thread.sleep(500);
				} catch (InterruptedException e) {
					Logs.PP_Log("Broadcast USB interrompido:" + e.getMessage());
					//parar broadcast
					mContext.getApplicationContext().unregisterReceiver(usbReceiver);
					return -82;
				}
			}

			// Stops at the first device that passes the probe; otherwise the next device
			// overwrites mReturnCode.
			if (mReturnCode == 0) {
				break;
			}
		}

		mContext.getApplicationContext().unregisterReceiver(usbReceiver);

		return mReturnCode;
	}

	@Override
	public int serialRx(long timeout, int flags, byte[] dados) {

		if (serialDevice == null) {
			Logs.PP_Log("enviaComandoPinpad com EndPoint nulo");
			return -7;
		}

		// Sem permissão de acesso ao dispositivo: reabre a serial.
		if (null != this.mDevice && !this.mManager.hasPermission(this.mDevice)) {
			Logs.PP_Log("serialRx open");
			Serial.HW_iSerialOpen();
		}

		try {
			int count = readFromUsb(timeout, dados);

			// Returns -81 when nothing arrived within the window, the byte count on success, and
			// -82 on an exception.
			if (0 >= count) {
				return -81;
			} else {
				Logs.PP_Log("serialRx USB total: " + count + " bytes");
				return count;
			}

		} catch (Exception e) {
			Logs.PP_Log("serialRx USB bulkTransfer erro: " + e.getMessage());
			return -82;
		}
	}

	@Override
	public int serialTx(byte[] dados, int timeout) {
		if (serialDevice == null) {
			Logs.PP_Log("enviaComandoPinpad com EndPoint nulo");
			return -7;
		}
		long tempoInicial = System.currentTimeMillis() + 1000;
		while (dadosSize != 0 && tempoInicial < System.currentTimeMillis()) {
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		// Discards unread received bytes, so the next serialRx sees only the reply to this write.
		clearBytes();
		serialDevice.write(dados);
		return 0;
	}

	/**
	 * Package-private so UsbReceiver can call it. Every branch sets both mReturnCode and
	 * mThreadTerminate, which releases serialOpen's wait.
	 */
	void validaPinpad() {
		if (null != mDevice) {
			if (!OpenUsb()) {
				Logs.PP_Log("Erro ao abrir porta USB ID = " + mDevice.getDeviceId());
				serialClose();
				mReturnCode = -82;
				mThreadTerminate = true;
			} else {
				if (TestTransfer() == false) {
					Logs.PP_Log("USB encontrado não é um PP ID = " + mDevice.getDeviceId());
					serialClose();
					mReturnCode = -82;
					mThreadTerminate = true;
				} else {
					Logs.PP_Log("PP encontrado ID= " + mDevice.getDeviceId());
					mReturnCode = 0;
					mThreadTerminate = true;
				}
			}
		} else {
			mReturnCode = -205;
			mThreadTerminate = true;
		}
	}
}
