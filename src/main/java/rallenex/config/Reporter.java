/*
 * Declares one callback that takes the same figures twice, once for swfchan traffic and once for
 * outside traffic.
 */
package rallenex.config;

//Receives periodic status figures.
public interface Reporter {
	/**
	 * Each group gives average and top speed, transfer and abortion counts, then a long total.
	 */
	void report(int swfchanSpeedAverage, int swfchanSpeedTop, int swfchanTransfered, 
			int swfchanAbortions, long swfchanTotal, 
			int outsideSpeedAverage, int outsideSpeedTop,
			int outsideTransfered, int outsideAbortions,
			long outsideTotal);
}
