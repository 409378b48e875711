/*
 * sends command 400 with repeat, ignoring any failure, and then rebuilds the owner's data for the
 * file, so the rebuild runs even when the send fails.
 */
package rallenex.config;

import java.io.File;

final class RehashTask implements Runnable {
    private MirrorCache owner;
    private final File file;

    RehashTask(MirrorCache owner, File file) {
        this.owner = owner;
        this.file = file;
    }

    @Override
    public final void run() {
        System.out.println("Need to rehash...");
        try {
            this.owner.sender.send(400, true);
        } catch (Exception e) {
        }
        this.owner.rebuild(this.file);
    }
}
