package com.galvilio.strangers;

import org.json.JSONObject;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import io.socket.client.IO;
import io.socket.client.Socket;

/** A second user, driven by a test, talking to the backend replacement through its own socket. */
public class Peer {
	public final Socket socket;
	private final LinkedBlockingQueue<Object[]> events = new LinkedBlockingQueue<>();
	/** This user's session as others see it (the handshake's sessionPublicIdentifier). */
	public final String publicId;

	public Peer(String... listen) throws Exception {
		socket = IO.socket(System.getProperty("strangers.backend"));
		for (String name : listen) socket.on(name, args -> events.add(new Object[] { name, args.length > 0 ? args[0] : null }));
		socket.on("handshake", args -> events.add(new Object[] { "handshake", args[0] }));
		socket.connect();
		socket.emit("handshake", new JSONObject().put("userIdentifier", "").put("platformLocale", "de_DE"));
		publicId = await("handshake").optString("sessionPublicIdentifier");
	}

	public Peer emit(String event, JSONObject data) {
		socket.emit(event, data);
		return this;
	}

	/** The next event of this name; others before it are dropped. */
	public JSONObject await(String event) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		for (Object[] e; (e = events.poll(end - System.currentTimeMillis(), TimeUnit.MILLISECONDS)) != null; ) {
			if (e[0].equals(event)) return (JSONObject) e[1];
		}
		throw new AssertionError("no " + event);
	}

	/** Like await, but keeps the app's main looper running (through the host) while it waits. */
	public JSONObject await(String event, Host host) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		while (System.currentTimeMillis() < end) {
			for (Object[] e; (e = events.poll()) != null; ) if (e[0].equals(event)) return (JSONObject) e[1];
			host.run(20);
		}
		throw new AssertionError("no " + event);
	}

	public void close() {
		socket.disconnect();
	}
}
