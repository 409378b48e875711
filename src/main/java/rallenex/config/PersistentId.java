package rallenex.config;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

//Loads and saves the persistent mirror ID and the stats data in the ID file, using a temp
//file and a backup file so that a failed write doesn't lose the ID.
public final class PersistentId {
	/**
	 * The id file, a temp file written first, and a backup of the previous id file kept while it
	 * is replaced.
	 */
	private File idFile, tempFile, backupFile;
	private int ver = 2; //Version of the ID file format.
	public StatsReporter stats = new StatsReporter();
	
	/**
	 * Defaults are used when no id file exists or its header or format number doesn't match.
	 */
	private long randomId = Math.round(Math.random()*Long.MAX_VALUE);
	private long startedAt = System.currentTimeMillis();
	private short sequence = (short)Math.round(Math.random()*Short.MAX_VALUE);
	
	//Restores a backup if needed, reads the ID file if present and writes it back.
	public PersistentId(String file) {
		try {
			this.idFile = new File(file);
			this.tempFile = new File(file + ".tmp.delme");
			this.backupFile = new File(file + ".tmp.bak");
			
			// A leftover backup means a save stopped after moving the id file aside. The backup is
			// taken as the good copy.
			if (this.backupFile.isFile()) {
				if (this.idFile.isFile()) {
					if (!this.idFile.delete()) {
						throw new Exception("Failed to delete faulty id file: " + this.idFile.getAbsolutePath());
					}
				}
				if (!this.backupFile.renameTo(this.idFile)) {
					throw new Exception("Failed to restore backup id file: " + this.backupFile.getAbsolutePath()
							+ " (could not be renamed to \"" + this.idFile.getAbsolutePath() + "\")");
				}
			}
			// A leftover temp file means a save stopped before installing it.
			if (this.tempFile.isFile()) {
				//Faulty temp file. Delete it.
				if (!this.tempFile.delete()) {
					throw new Exception("Failed to delete faulty id file: " + this.tempFile.getAbsolutePath());
				}
			}
			
			if (this.idFile.isFile()) {
				//Read ID file
				FileInputStream fileContent = new FileInputStream(this.idFile);
				ByteArrayOutputStream temp = new ByteArrayOutputStream();
				//FileInputStream.read() returns -1 at end of stream
				int dataByte = -1;
				while ((dataByte = fileContent.read()) != -1) {
					temp.write(dataByte);
				}
				fileContent.close();
				
				byte[] data = temp.toByteArray();
				
				//Parse binary data
				int readData = 0;
				DataInputStream stream = new DataInputStream(new ByteArrayInputStream(data));
				// All three values must match, otherwise the defaults are kept and the file is
				// overwritten. A file shorter than the header throws EOFException.
				if (stream.readLong() == 986223982335336282L && stream.readLong() == 739265353872982363L
						&& stream.readLong() == 699281151427399031L) { //Magic header
					// An unknown format number keeps the defaults, which are then saved in the
					// current format.
					if ((readData = stream.readInt()) == 1) { //Version 1
						this.randomId = stream.readLong();
						this.startedAt = stream.readLong();
						this.sequence = stream.readShort();
					}
					else if (readData == 2) { //Version 2 adds the stats data
						this.randomId = stream.readLong();
						this.startedAt = stream.readLong();
						this.sequence = stream.readShort();
						
						// The stats block is prefixed with its byte length.
						byte[] chunk = new byte[stream.readInt()];
						stream.read(chunk);
						this.stats.deserialize(chunk);
					}
				}
				stream.close();
			}
			
			//Write the file back in the current format
			this.save();
		}
		catch(Throwable th) {
			throw sneakyThrow(th);
		}
	}

	/**
	 * Writes to the temp file, moves the id file to the backup, renames the temp file to the id
	 * file, then deletes the backup.
	 */
	public final void save() {
		try {
			//Write to the temp file first
			DataOutputStream output = new DataOutputStream(new BufferedOutputStream(
					new FileOutputStream(this.tempFile)));
			//Magic header
			output.writeLong(986223982335336282L);
			output.writeLong(739265353872982363L);
			output.writeLong(699281151427399031L);
			output.writeInt(this.ver); //Format version
			output.writeLong(this.randomId);
			output.writeLong(this.startedAt);
			output.writeShort(this.sequence);
			
			//Stats data
			byte[] chunk = this.stats.serialize();
			output.writeInt(chunk.length);
			output.write(chunk);
			
			output.flush();
			output.close();
			
			// If the temp file is empty or missing, the id file is left untouched.
			if (this.tempFile.isFile() && this.tempFile.length() > 0) {
				//Save file
				if (this.backupFile.isFile()) {
					//A backup already exists, drop the current file
					this.idFile.delete();
				}
				else {
					// If a backup already exists, it is kept as the older good copy and the id
					// file is deleted instead.
					this.idFile.renameTo(this.backupFile);
				}
				
				//Make the written content the new id file
				boolean renamed = this.tempFile.renameTo(this.idFile);
				
				//Delete the backup file once that worked, retrying up to 101 times with growing pauses
				if (renamed && this.backupFile.isFile()) { 
					int i = 0;
					do {
						if (this.backupFile.delete()) {
							break;
						}
						++i;
						try {
							// Pauses run from 6 ms to 106 ms, about 5.7 s in total.
							Thread.sleep(i+5);
						}
						catch(Exception e) {}
					} while (i <= 100);
				}
			}
			else {
				this.tempFile.delete(); //Cleanup operation
			}
		}
		catch(Throwable th) {
			throw sneakyThrow(th);
		}
	}
	
	public final String encodeId() {
		// Example: "123-456-7".
		return this.randomId + "-" + this.startedAt + "-" + this.sequence;
	}

	//Rethrows any throwable unchanged
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// Lets checked exceptions leave without being declared. Callers' "throw" never completes
		// normally.
		throw (T) thrown;
	}
}
