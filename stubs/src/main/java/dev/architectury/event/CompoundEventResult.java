// Stand-in for Architectury API's CompoundEventResult (dev.architectury.event.CompoundEventResult): a listener's
// answer to a cancellable event, either pass (go on) or an interruption carrying the event's result object.
package dev.architectury.event;

public record CompoundEventResult<T>(boolean interruptsFurtherEvaluation, T object) {
    public static <T> CompoundEventResult<T> pass() {
        return new CompoundEventResult<>(false, null);
    }
}
