package rallenex.config;

//Receives periodic status figures.
public interface Reporter {
	void report(int activeClients, int cached, int idle, 
			int files, long time, 
			int callSize, int callCount,
			int bytesIn, int bytesOut,
			long bytesMB);
}
