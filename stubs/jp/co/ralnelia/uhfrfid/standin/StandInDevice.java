/*
 * STAND-IN, not the real device: a Robolectric shadow of BluetoothDevice (registered with shadows=
 * in robolectric.properties) behind which a StandInReader plays the reader. The library's own
 * RfcommConnection opens its sockets here, each a fresh one (Robolectric's own shadow shares one and
 * gives no insecure socket), and its BleConnection reaches the reader's GATT service here.
 */
package jp.co.ralnelia.uhfrfid.standin;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothSocket;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowBluetoothSocket;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

@Implements(BluetoothDevice.class)
public class StandInDevice extends ShadowBluetoothDevice {
	static final UUID SERVICE = UUID.fromString("1D5688DE-866D-3AA4-EC46-A1BDDB37ECF6");
	static final UUID NOTIFY = UUID.fromString("99DB0F4B-B2EC-4CF8-BA6E-DD835743758C");
	static final UUID WRITE = UUID.fromString("AF20FBAC-2518-4998-9AF7-AF42540731B3");
	static final UUID CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
	/** BLE notifications carry at most this many bytes. */
	static final int NOTIFICATION_SIZE = 20;

	private final StandInReader reader = new StandInReader();

	public StandInDevice() {
		setGattConnectionInterceptor(this::serveGatt);
	}

	/** The reader behind this device. */
	public StandInReader reader() {
		return reader;
	}

	/**
	 * The UUID is ignored here, unlike Android, where it picks the service record the socket
	 * connects to.
	 */
	@Implementation
	protected BluetoothSocket createRfcommSocketToServiceRecord(UUID uuid) {
		return serveSocket();
	}

	/**
	 * This gives the same kind of socket as the secure call, unlike Android, whose insecure socket
	 * skips authentication and encryption.
	 */
	@Implementation
	protected BluetoothSocket createInsecureRfcommSocketToServiceRecord(UUID uuid) {
		return serveSocket();
	}

	/** A fresh socket; once the host connects it, the reader reads the host's bytes and answers. */
	private BluetoothSocket serveSocket() {
		BluetoothSocket socket = Shadow.newInstanceOf(BluetoothSocket.class);
		ShadowBluetoothSocket shadow = Shadow.extract(socket);
		StandInReader.Link link = new StandInReader.Link() {
			@Override
			void write(byte[] bytes) throws IOException {
				shadow.getInputStreamFeeder().write(bytes);
				shadow.getInputStreamFeeder().flush();
			}

			@Override
			void drop() {
				close();
			}
		};
		Thread pump = new Thread(() -> {
			InputStream in = shadow.getOutputStreamSink();
			long deadline = System.currentTimeMillis() + 10000;
			try {
				while (!socket.isConnected()) {
					if (System.currentTimeMillis() > deadline) {
						return;
					}
					Thread.sleep(10);
				}
				reader.attach(link, getName());
				while (socket.isConnected() && !link.closed) {
					int n = in.available();
					if (n > 0) {
						byte[] bytes = new byte[n];
						reader.received(link, Arrays.copyOf(bytes, in.read(bytes)));
					} else {
						Thread.sleep(10);
					}
				}
			} catch (IOException | InterruptedException e) {
				// the host closed the socket
			}
			link.close();
		}, "stand-in reader SPP");
		pump.setDaemon(true);
		pump.start();
		return socket;
	}

	/** The reader's GATT service; its notifications carry the replies, 20 bytes at a time. */
	private void serveGatt(BluetoothGatt gatt) {
		ShadowBluetoothGatt shadow = Shadow.extract(gatt);
		BluetoothGattCallback host = shadow.getGattCallback();
		BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
		BluetoothGattCharacteristic notify = characteristic(NOTIFY, BluetoothGattCharacteristic.PROPERTY_NOTIFY);
		BluetoothGattCharacteristic write = characteristic(WRITE,
				BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY);
		service.addCharacteristic(notify);
		service.addCharacteristic(write);
		shadow.addDiscoverableService(service);
		shadow.allowCharacteristicNotification(notify);
		shadow.allowCharacteristicNotification(write);
		StandInReader.Link link = new StandInReader.Link() {
			@Override
			@SuppressWarnings("deprecation")
			void write(byte[] bytes) {
				// Each notification ends a line only with its whole CR LF, as the host's packet joining expects.
				for (int i = 0; i < bytes.length && !shadow.isClosed();) {
					int end = Math.min(i + NOTIFICATION_SIZE, bytes.length);
					if (end == bytes.length - 1) {
						end--;
					}
					notify.setValue(Arrays.copyOfRange(bytes, i, end));
					host.onCharacteristicChanged(gatt, notify);
					i = end;
				}
			}

			@Override
			void drop() {
				shadow.notifyDisconnection(gatt.getDevice().getAddress());
				close();
			}
		};
		shadow.setGattCallback(new BluetoothGattCallback() {
			@Override
			public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
				host.onConnectionStateChange(g, status, newState);
			}

			@Override
			public void onServicesDiscovered(BluetoothGatt g, int status) {
				host.onServicesDiscovered(g, status);
			}

			@Override
			public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
				// The reader's acknowledgement arrives a little after the write call, as over the air.
				link.worker.schedule(() -> host.onDescriptorWrite(g, descriptor, status), 20, TimeUnit.MILLISECONDS);
			}

			@Override
			public void onMtuChanged(BluetoothGatt g, int mtu, int status) {
				host.onMtuChanged(g, mtu, status);
			}

			@Override
			@SuppressWarnings("deprecation")
			public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
				reader.received(link, c.getValue().clone());
				host.onCharacteristicWrite(g, c, status);
			}
		});
		reader.attach(link, getName());
		// The host learns of the link once connectGatt has returned to it.
		link.worker.schedule(() -> shadow.notifyConnection(gatt.getDevice().getAddress()), 100, TimeUnit.MILLISECONDS);
	}

	private static BluetoothGattCharacteristic characteristic(UUID uuid, int properties) {
		BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(uuid, properties,
				BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
		c.addDescriptor(new BluetoothGattDescriptor(CONFIG,
				BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
		return c;
	}
}
