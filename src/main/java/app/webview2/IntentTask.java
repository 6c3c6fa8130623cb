/*
 * Runnable that carries one received intent to the activity's handleIntent, so the handling runs
 * on the thread that runs the task.
 */
package app.webview2;

import android.content.Intent;

public final class IntentTask implements Runnable
{
    public final IntentReceiver receiver;
    public final Intent intent;

    public IntentTask(final IntentReceiver a_receiver, final Intent a_intent)
    {
        this.receiver = a_receiver;
        this.intent = a_intent;
    }

    @Override
    public final void run()
    {
        this.receiver.activity.handleIntent(this.intent);
    }
}
