package rallenex.config;

//Hook executed on JVM shutdown: sends a final message and then calls onExit().
public final class ShutdownHook extends Thread {
	private PacketSender store;
	private LogStream service;

	//Hook the shutdown
	public ShutdownHook(LogStream obj, PacketSender store) {
		this.service = obj;
		this.store = store;
		// Registers itself, so run() executes once at JVM shutdown.
		Runtime.getRuntime().addShutdownHook(this);
	}

	//Called automatically when the jar is shut down
	@Override
	public final void run() {
		if (this.store != null) {
			try {
				// A failing final send is ignored so onExit still runs.
				store.send(400, true);
			} catch (Exception e) {}
		}
		this.service.onExit();
	}
}
