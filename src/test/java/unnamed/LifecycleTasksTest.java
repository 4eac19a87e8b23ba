/*
 * Runs SingleTargetTask with kinds 6, 14 and 15, along with TaskRunnable and DelayedTask, directly
 * on the test thread and checks what each does to its target. The effects covered are clearing a
 * held runnable, sending pause and stop to a lifecycle registry, resetting a settling side sheet,
 * releasing a semaphore, and refreshing or completing a host.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleRegistry;

import com.google.android.material.sidesheet.SideSheetBehavior;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.Semaphore;

import org.junit.Test;

/** Rules of the lifecycle and task kinds of SingleTargetTask, TaskRunnable and DelayedTask. */
public class LifecycleTasksTest {

    @Test
    public void pendingTaskIsClearedOnlyAfterANormalReturn() {
        RunnableHolder holder = new RunnableHolder();
        int[] runs = {0};
        holder.pending = () -> {
            runs[0]++;
            throw new IllegalStateException();
        };
        try {
            new SingleTargetTask(6, holder).run();
            fail();
        } catch (IllegalStateException expected) {
        }
        // The throw skipped the clearing step, so the runnable stays pending for a later run.
        assertTrue(holder.pending != null);
        holder.pending = () -> runs[0]++;
        new SingleTargetTask(6, holder).run();
        assertNull(holder.pending);
        // With pending null, a third run does nothing and the count stays at 2.
        new SingleTargetTask(6, holder).run();
        assertEquals(2, runs[0]);
    }

    private static ArrayList<Lifecycle.Event> dispatch(int resumed, int started, boolean paused) {
        ArrayList<Lifecycle.Event> sent = new ArrayList<>();
        // The owner lambda returns a null lifecycle, and the overridden handleLifecycleEvent only
        // records each event.
        AppLifecycleTracker tracker = new AppLifecycleTracker(new LifecycleRegistry(() -> null) {
            @Override
            public void handleLifecycleEvent(Lifecycle.Event event) {
                sent.add(event);
            }
        });
        tracker.pauseCount = resumed;
        tracker.startCount = started;
        tracker.paused = paused;
        new SingleTargetTask(14, tracker).run();
        // stopped must be true exactly when ON_STOP was sent.
        assertEquals(sent.contains(Lifecycle.Event.ON_STOP), tracker.stopped);
        return sent;
    }

    @Test
    public void pauseIsSentBeforeStopAndStopNeedsPause() {
        assertEquals(Arrays.asList(Lifecycle.Event.ON_PAUSE, Lifecycle.Event.ON_STOP), dispatch(0, 0, false));
        // A nonzero startCount lets pause through but holds back stop.
        assertEquals(Arrays.asList(Lifecycle.Event.ON_PAUSE), dispatch(0, 1, false));
        // A nonzero pauseCount holds back pause, and with no pause, stop is not sent either.
        assertEquals(Arrays.asList(), dispatch(1, 0, false));
        // When the tracker is already paused, stop goes out alone.
        assertEquals(Arrays.asList(Lifecycle.Event.ON_STOP), dispatch(1, 0, true));
    }

    @Test
    public void onlySettlingSideSheetIsReset() {
        SideSheetBehavior behavior = new SideSheetBehavior();
        for (int state : new int[] {2, 1, 3, 0}) {
            behavior.P = state;
            new SingleTargetTask(15, new SheetStateTask(behavior)).run();
            // Only state 2 is reset, to 0; states 1, 3 and 0 stay as they are.
            assertEquals(state == 2 ? 0 : state, behavior.P);
        }
    }

    @Test
    public void lockIsReleasedEvenWhenTheActionThrows() {
        Semaphore lock = new Semaphore(0);
        new TaskRunnable(lock, 0, (Runnable) () -> {}).run();
        assertEquals(1, lock.availablePermits());
        try {
            new TaskRunnable(lock, 0, (Runnable) () -> {
                throw new IllegalStateException();
            }).run();
            fail();
        } catch (IllegalStateException expected) {
        }
        // The throwing action still released one permit, making two.
        assertEquals(2, lock.availablePermits());
    }

    @Test
    public void delayedTaskRefreshesOnlyForTypeZero() {
        StringBuilder calls = new StringBuilder();
        TaskHost host = new TaskHost() {
            @Override
            public void refresh(boolean animate) {
                calls.append("refresh:").append(animate).append(' ');
            }

            @Override
            public void complete() {
                calls.append("complete ");
            }
        };
        for (int type : new int[] {0, 1, 7}) {
            new DelayedTask(host, type).run();
        }
        // The three runs give one refresh, with animate false, and two calls of complete.
        assertEquals("refresh:false complete complete ", calls.toString());
    }
}
