/*
 * one transfer's share of the upload limit as managed by FlowController: rate is its weight and
 * allowance its current grant, which starts equal to rate.
 */
package rallenex.config;

public final class Flow {
    public int id;
    public long rate = 0;
    public long allowance = 0;
    public long speed = 0;
    public double percent = 0.0d;
    public String label;

    public Flow(int id, long rate, String name, String label) {
        this.id = id;
        this.rate = rate;
        this.allowance = rate;
        this.label = label;
    }
}
