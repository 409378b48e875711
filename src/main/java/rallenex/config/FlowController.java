/*
 * splits an upload limit among the active flows. The limit comes from config key 600, or 601 while
 * MirrorState.slowMode is set, times 1048576, with a floor of 256000. createFlow gives the new
 * flow and all existing ones an equal share, removeFlow drops one, and allocate rescales every
 * allowance to fit the limit and then hands out the rest. Each of these tells the listener when
 * one is set; removeFlow and allocate also publish the summed speed and the flow count to
 * MirrorState.
 */
package rallenex.config;

import java.util.Vector;

public final class FlowController {
    private int nextId = 0;
    private Vector flows = new Vector();
    private long uploadLimit = Math.round(MirrorState.config.getDouble(600) * 1048576.0d);
    private long slowLimit = Math.round(MirrorState.config.getDouble(601) * 1048576.0d);
    private EntryListener listener;

    public FlowController() {
        if (this.uploadLimit < 256000) {
            this.uploadLimit = 256000;
        }
        if (this.slowLimit < 256000) {
            this.slowLimit = 256000;
        }
    }

    public final void setListener(EntryListener listener) {
        this.listener = listener;
    }

    public final Flow createFlow(String name, String label) {
        // the divisor leaves room for three more flows: with a limit of 2097152 and one existing
        // flow, each gets 2097152 / 4 = 524288, and the existing flow is reset to that too
        Flow flow = new Flow(++this.nextId, (MirrorState.slowMode ? this.slowLimit : this.uploadLimit) / (this.flows.size() + 3), name, label);
        for (int i = 0; i < this.flows.size(); i++) {
            Flow existing = (Flow) this.flows.get(i);
            existing.rate = flow.rate;
            existing.allowance = flow.allowance;
        }
        this.flows.add(flow);
        if (this.listener != null) {
            this.listener.onAdded(flow);
        }
        return flow;
    }

    /**
     * only the first flow with the id is removed; the totals are refreshed even when none matches,
     * but the listener hears only of a real removal
     */
    public final void removeFlow(int id) {
        Flow removed = null;
        for (int i = 0; i < this.flows.size(); i++) {
            if (((Flow) this.flows.get(i)).id == id) {
                removed = (Flow) this.flows.remove(i);
                break;
            }
        }
        updateTotals();
        if (this.listener != null && removed != null) {
            this.listener.onRemoved(removed);
        }
    }

    private void updateTotals() {
        long total = 0;
        for (int i = 0; i < this.flows.size(); i++) {
            total += ((Flow) this.flows.get(i)).speed;
        }
        MirrorState.uploadSpeed = total;
        MirrorState.transferCount = this.flows.size();
    }

    public final int allocate(Flow flow) {
        // read on each call, so a change of slowMode applies at the next allocation
        long limit = MirrorState.slowMode ? this.slowLimit : this.uploadLimit;
        long total;
        double weightSum;
        // shrink every flow by about 1% until the allowances fit under the limit
        while (true) {
            total = 0;
            weightSum = 0;
            for (int i = 0; i < this.flows.size(); i++) {
                total += ((Flow) this.flows.get(i)).allowance;
                weightSum += ((Flow) this.flows.get(i)).rate;
            }
            if (total <= limit) {
                break;
            }
            for (int i = 0; i < this.flows.size(); i++) {
                ((Flow) this.flows.get(i)).rate -= 1 + (((Flow) this.flows.get(i)).rate / 100);
                ((Flow) this.flows.get(i)).allowance -= 1 + (((Flow) this.flows.get(i)).allowance / 100);
            }
        }
        // share the spare bandwidth: 75% weighted by rate, 25% evenly
        long spare = limit - total;
        // e.g. with a limit of 1000000 and two flows of rate and allowance 300000, the spare is
        // 400000, and each flow gets 150000 by weight and 50000 evenly, ending at 500000
        for (int i = 0; i < this.flows.size(); i++) {
            Flow entry = (Flow) this.flows.get(i);
            entry.allowance = (long) (entry.allowance + (spare * 0.75d * (entry.rate / weightSum)));
            entry.allowance = (long) (entry.allowance + ((spare * 0.25d) / this.flows.size()));
        }
        updateTotals();
        if (this.listener != null) {
            this.listener.onChanged(flow);
        }
        // the 1024 floor applies only to the returned flow, after the listener has seen the values
        if (flow.allowance < 1024) {
            flow.allowance = 1024;
        }
        return (int) flow.allowance;
    }
}
