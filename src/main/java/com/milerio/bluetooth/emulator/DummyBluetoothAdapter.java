/*
 * Emulates Bluetooth without hardware. The constructor fills a fixed array of three stream-backed
 * connections, and openConnection returns the one whose address matches. The first device replays
 * the serialNumbers array through a StringArrayInputStream; the others read from a
 * BarcodeInputStream. isEnabled reports the public flag, which starts false, and servers are not
 * supported.
 */
package com.milerio.bluetooth.emulator;

import app.bluetooth.ConnectionException;
import app.bluetooth.ConnectionFactory;
import app.bluetooth.PairableConnection;
import app.bluetooth.ServerConnector;
import transport.stream.BarcodeInputStream;
import transport.stream.StreamConnection;
import transport.stream.StringArrayInputStream;
import app.support.text.helpers.StringHelper;

/**
 * All bluetooth connections are emulated using a {@link StreamConnection}.
 */
public class DummyBluetoothAdapter implements ConnectionFactory {

	public static final String[] serialNumbers = { "S440010300010340", "PQ53278987", "53287986436436909786", "FNHGD678798532", "55748798",
			"FZUFDO888886353", "N808916" };

	public boolean enabled;

	public StreamConnection devices[] = new StreamConnection[3];

	public DummyBluetoothAdapter() {
		// Setup a bluetooth device for testing purposes
		for (int i = 0; i < devices.length; ++i) {
			if (i == 0)
				devices[i] = new StreamConnection("VoyagerBT 5605430688", "00:0C:A7:01:CE:DE", new StringArrayInputStream(serialNumbers, 1000L),
						null);
			else {
				// For i = 1 and 2 this yields 01:11:22:33:AA:BB and 02:11:22:33:AA:BB, so each
				// dummy slot gets a distinct address.
				String address = "0" + i + ":11:22:33:AA:BB";
				devices[i] = new StreamConnection(StringHelper.concat("Dummy device ", address), address, new BarcodeInputStream(), null);
			}
		}
	}

	@Override
	public ServerConnector openServer(String name) throws ConnectionException {
		throw new ConnectionException("Not yet supported");
	}

	@Override
	public boolean isEnabled() {
		return enabled;
	}

	@Override
	public PairableConnection openConnection(String address, boolean pairing) {
		// Search for the remote device using the address
		for (int i = 0; i < devices.length; ++i)
			if (devices[i].getAddress().equals(address)) {
				return devices[i];
			}

		return null;
	}

}
