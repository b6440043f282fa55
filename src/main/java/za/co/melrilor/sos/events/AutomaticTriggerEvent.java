/*
 * Immutable event that carries only a trigger timestamp, which the caller supplies as a long.
 */
package za.co.melrilor.sos.events;

public class AutomaticTriggerEvent {
    public final long triggerTime;

    public AutomaticTriggerEvent(long triggerTime) {
        this.triggerTime = triggerTime;
    }
}
