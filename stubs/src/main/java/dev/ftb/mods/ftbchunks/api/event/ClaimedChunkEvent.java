// Stand-in for FTB Chunks' ClaimedChunkEvent (dev.ftb.mods.ftbchunks.api.event.ClaimedChunkEvent): the Architectury
// events fired around a claim change. A BEFORE listener may interrupt with a refusal; AFTER listeners are told of
// the change once made.
package dev.ftb.mods.ftbchunks.api.event;

import dev.architectury.event.CompoundEventResult;
import dev.architectury.event.Event;
import dev.ftb.mods.ftbchunks.api.ClaimResult;
import dev.ftb.mods.ftbchunks.api.ClaimedChunk;
import net.minecraft.class_2168;

public final class ClaimedChunkEvent {
    public static final Event<Before> BEFORE_CLAIM = before();
    public static final Event<Before> BEFORE_LOAD = before();
    public static final Event<Before> BEFORE_UNCLAIM = before();
    public static final Event<Before> BEFORE_UNLOAD = before();
    public static final Event<After> AFTER_CLAIM = after();
    public static final Event<After> AFTER_LOAD = after();
    public static final Event<After> AFTER_UNCLAIM = after();
    public static final Event<After> AFTER_UNLOAD = after();

    private ClaimedChunkEvent() {
    }

    public interface Before {
        CompoundEventResult<ClaimResult> before(class_2168 source, ClaimedChunk chunk);
    }

    public interface After {
        void after(class_2168 source, ClaimedChunk chunk);
    }

    /** The first listener that interrupts decides; a null answer is not allowed. */
    private static Event<Before> before() {
        return new Event<>(listeners -> (source, chunk) -> {
            for (Before listener : listeners) {
                CompoundEventResult<ClaimResult> answer = listener.before(source, chunk);
                if (answer.interruptsFurtherEvaluation()) {
                    return answer;
                }
            }
            return CompoundEventResult.pass();
        });
    }

    private static Event<After> after() {
        return new Event<>(listeners -> (source, chunk) -> listeners.forEach(listener -> listener.after(source, chunk)));
    }
}
