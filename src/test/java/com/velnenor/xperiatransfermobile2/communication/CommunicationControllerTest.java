/*
 * Tests CommunicationController and the sender ContentController as the application provides them.
 * The first test checks that a listener that removes itself during a notification does not stop
 * the rest from being told. The second checks that starting, stopping and starting again reports
 * readiness twice. The third checks that the sender reaches TRANSFER_DONE again after resetState.
 * Listeners are dynamic proxies that append "name method" to the shared mHeard list, so the list's
 * order is the order of the calls.
 */
package com.velnenor.xperiatransfermobile2.communication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.velnenor.xperiatransfermobile2.TransferApplication;
import com.velnenor.xperiatransfermobile2.communication.transfer.TransferAbortedInfo;
import com.velnenor.xperiatransfermobile2.content.Content;
import com.velnenor.xperiatransfermobile2.content.ContentController;
import com.velnenor.xperiatransfermobile2.content.ContentInformation;
import com.velnenor.xperiatransfermobile2.content.State;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

/** The facade between the screens' controllers and the transfer services. */
@RunWith(RobolectricTestRunner.class)
public class CommunicationControllerTest {

    /**
     * Filled in call order by every proxy listener; the assertions compare the whole list, so a
     * missing, extra or reordered callback fails the test.
     */
    private final List<String> mHeard = new ArrayList<>();

    private final CommunicationController mController =
            ((TransferApplication) RuntimeEnvironment.getApplication())
                    .getCommunicationController();

    /** A listener that notes each call by its name and the listener's, then runs its action. */
    private CommunicationListener listener(String name, Runnable action) {
        // The proxy answers every CommunicationListener method, so any callback is recorded
        // without the test naming the methods.
        return (CommunicationListener) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {CommunicationListener.class}, (proxy, method, args) -> {
                    // Object methods are not recorded: equals is by identity, so a lookup for
                    // removal can find this very proxy, and hashCode and toString go to the test
                    // instance.
                    if (method.getDeclaringClass() == Object.class) {
                        return method.getName().equals("equals") ? proxy == args[0]
                                : method.invoke(this, args);
                    }
                    // The call is recorded before the action runs, so a listener that removes
                    // itself is still counted for that call.
                    mHeard.add(name + " " + method.getName());
                    action.run();
                    return null;
                });
    }

    @Test
    public void aListenerThatLeavesWhileToldDoesNotKeepTheOthersFromHearing() {
        // A one-element array lets the lambda refer to the proxy that is being created on this
        // same line.
        CommunicationListener[] leaving = new CommunicationListener[1];
        leaving[0] = listener("screen", () -> mController.removeCommunicationListener(leaving[0]));
        mController.addCommunicationListener(leaving[0]);
        mController.addCommunicationListener(listener("other", () -> { }));

        mController.onTransferAborted(new TransferAbortedInfo(
                TransferAbortedInfo.Reason.CONNECTION_INTERRUPTED, null));

        // Both listeners are heard once, in the order they were added; if "other" were missing,
        // the dispatch had stopped after the removal.
        assertEquals(List.of("screen onTransferAborted", "other onTransferAborted"), mHeard);
    }

    @Test
    public void aSecondSessionAfterStoppingTheServiceIsToldTheServiceIsReady() {
        mController.addCommunicationListener(listener("screen", () -> { }));
        mController.startTransferPreparations();
        // Idling the main looper runs the work posted by each call before the next step begins.
        shadowOf(Looper.getMainLooper()).idle();
        mController.stopSenderOrReceiverService();
        shadowOf(Looper.getMainLooper()).idle();

        mController.startTransferPreparations();
        shadowOf(Looper.getMainLooper()).idle();

        // One readiness callback for each start, so the second session must be told even after the
        // stop.
        assertEquals(List.of("screen onTransferServiceReady", "screen onTransferServiceReady"),
                mHeard);
    }

    @Test
    public void aSecondTransferAfterAResetIsDoneWhenAllItsTypesAre() {
        ContentController sender = ((TransferApplication) RuntimeEnvironment.getApplication())
                .getSenderController();
        List<State> states = new ArrayList<>();
        sender.addStateListener((state, data) -> states.add(state));
        // With one type selected, a single PHOTOS completion should be enough to finish the
        // transfer.
        sender.setNumberOfContentTypesSelectedForTransfer(1);
        sender.onContentTransferDone(new ContentInformation(Content.PHOTOS));
        sender.resetState();
        // Only the states reported after the reset are kept, so TRANSFER_DONE from the first round
        // cannot satisfy the assertion.
        states.clear();

        sender.onContentTransferDone(new ContentInformation(Content.PHOTOS));

        // contains rather than equals, since other states may be reported alongside TRANSFER_DONE.
        assertTrue(states.contains(State.TRANSFER_DONE));
    }
}
