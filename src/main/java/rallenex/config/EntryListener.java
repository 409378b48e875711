package rallenex.config;

//Callbacks for when a transfer is added, changed or removed.
public interface EntryListener {
	/**
	 * Each callback receives the Flow whose transfer changed state.
	 */
	void onAdded(Flow broker);
	void onChanged(Flow broker);
	void onRemoved(Flow broker);
}
