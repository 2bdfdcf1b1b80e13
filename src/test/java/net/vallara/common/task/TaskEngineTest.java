/*
 * Tests TaskDispatcher with Job tasks. Each Job brings its own Group, Jobs with equal keys
 * conflict, and the test itself finishes a group by calling succeed or fail. Job logs its results
 * into log. Results reach the log only after the main looper is idled, which shows they are posted
 * to that looper.
 */
package net.vallara.common.task;

import android.app.Application;
import android.os.Looper;

import net.vallara.common.utils.ErrorInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class TaskEngineTest {
    private final List<String> log = new ArrayList<>();

    /** A group that counts its runs; the test finishes it. */
    static class Group extends TaskGroup {
        int runs;

        @Override
        protected void execute() {
            runs++;
        }
    }

    /** A task whose group it shares with the tasks of the same key. */
    class Job extends Task {
        final String key;

        Job(String key) {
            // A new group for each Job. For a Job that conflicts with one already submitted, the
            // tests expect the earlier Job's group to be used instead.
            super(new Group());
            this.key = key;
        }

        @Override
        public boolean conflictsWith(Task t) {
            // Conflict needs the other task to be a Job with an equal key, so a1 and a2 share work
            // while b runs apart.
            return t instanceof Job && ((Job) t).key.equals(key);
        }

        @Override
        protected void onSucceed() {
            assertTrue(Looper.getMainLooper().isCurrentThread());
            log.add(key + " ok");
            super.onSucceed();
        }

        @Override
        protected void onFail(ErrorInfo error) {
            log.add(key + " failed " + error.getCode());
            super.onFail(error);
        }

        Group group() {
            // After submit, this is the group shared by all conflicting Jobs, so a1.group() equals
            // a2.group().
            return (Group) getGroup();
        }
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void conflictingTasksShareOneRunAndTheResultIsPostedToTheCallersLooper() {
        TaskDispatcher dispatcher = new TaskDispatcher();
        Job a1 = new Job("a");
        Job a2 = new Job("a");
        Job b = new Job("b");
        dispatcher.submit(a1);
        dispatcher.submit(a2);
        dispatcher.submit(b);
        // Three submits but only two groups: a1 and a2 share one, which executed once.
        assertEquals(a1.group(), a2.group());
        assertEquals(1, a1.group().runs);

        a1.group().succeed();
        b.group().fail(new ErrorInfo(7, "broken"));
        // Finishing a group delivers nothing yet; the results wait on the main looper until idle
        // runs.
        assertEquals("[]", log.toString());
        idle();
        // Both a Jobs receive the one success, and b's failure carries code 7.
        assertEquals("[a ok, a ok, b failed 7]", log.toString());
    }

    @Test
    public void listsBeyondMaxWorkWaitForARunningOneToFinish() {
        // At most one group runs at a time. b's group stays unexecuted until a's group finishes
        // and the looper is idled.
        TaskDispatcher dispatcher = new TaskDispatcher(1);
        Job a = new Job("a");
        Job b = new Job("b");
        dispatcher.submit(a);
        dispatcher.submit(b);
        assertEquals(0, b.group().runs);

        a.group().succeed();
        idle();
        assertEquals(1, b.group().runs);
    }

    @Test
    public void cancelledTasksGetNoResult() {
        TaskDispatcher dispatcher = new TaskDispatcher();
        Job a1 = new Job("a");
        Job a2 = new Job("a");
        Job c = new Job("c");
        dispatcher.submit(a1);
        dispatcher.submit(a2);
        dispatcher.submit(c);

        // a2 is cancelled before the success, so only a1 logs it.
        a2.cancel();
        a1.group().succeed();
        c.group().succeed();
        // c is cancelled after its group succeeded but before idle. Its posted success is not
        // delivered, and its group's state is expected to be CANCELED.
        c.cancel();
        idle();
        assertEquals("[a ok]", log.toString());
        assertEquals(TaskState.CANCELED, c.group().getState());
    }
}
