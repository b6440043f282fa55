package za.co.melrilor.sos.tools;

import android.os.Handler;
import android.os.Message;

import java.util.Vector;

/**
 * A Handler allowing you to stop messages from being handled during
 * a certain period of time and process them altogether later on. This is
 * especially handy when leaving an Activity and willing to process all
 * its left messages once it comes back to life.
 * */
public abstract class PauseHandler extends Handler {

    /**
     * Holds copies of messages received while paused; a Vector keeps add and remove synchronized.
     */
    final Vector<android.os.Message> messageQueueBuffer = new Vector<>();
    private boolean paused;

    /**
     * Resume the handler. All the messages sent when the handler was in the
     * "paused" state are processed.
     * */
    public final void resume() {
        // Buffered messages are re-sent in arrival order; they are queued again rather than
        // processed inline, so a pause before they arrive buffers them again.
        Logger.d(PauseHandler.class.getName(), this + " resume");
        paused = false;
        while (messageQueueBuffer.size() > 0) {
            final android.os.Message msg = messageQueueBuffer.elementAt(0);
            messageQueueBuffer.removeElementAt(0);
            sendMessage(msg);
        }
    }

    /**
     * Pause the handler. You may not want to stop processing the messages but
     * rather delay them.
     * */
    public final void pause() {
        Logger.d(PauseHandler.class.getName(), this + " pause");
        paused = true;
    }

    @Override
    public final void handleMessage(android.os.Message msg) {
        if (paused) {
            Logger.d(PauseHandler.class.getName(), this + " handleMessage storing msg = " + msg);
            if (storeMessage(msg)) {
                // The original message is recycled after handling, so its contents must be copied
                // before buffering.
                final android.os.Message msgCopy = new android.os.Message();
                msgCopy.copyFrom(msg);
                messageQueueBuffer.add(msgCopy);
            }
        } else {
            Logger.d(PauseHandler.class.getName(), this + " handleMessage processing msg = " + msg);
            processMessage(msg);
        }
    }

    /**
     * Store a message in the buffer of message to be process as soon as
     * {@link #resume()} is called.
     *
     * @return {@code true} if the message should be stored for further
     *         processing. While {@code false} is returned, this message is
     *         definitely lost.
     *
     * @see #handleMessage(android.os.Message)
     */
    @SuppressWarnings({"SameReturnValue", "unused"})
    protected abstract boolean storeMessage(android.os.Message message);

    /**
     * Do whatever you want with the message.
     *
     * @param message
     *            The message sent while the {@link PauseHandler} was paused or,
     *            if the {@link PauseHandler} is currently resumed, the same
     *            messages you would expect in {@link #handleMessage(android.os.Message)}.
     *
     * @see #handleMessage(android.os.Message)
     */
    protected abstract void processMessage(android.os.Message message);
}
