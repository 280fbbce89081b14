/*
 * Base Runnable for scan tasks; subclasses override run and publish ScanEvents through postEvent
 * on the default EventBus.
 */
package mobi.renrodor.appbackup.virusScan;

import org.greenrobot.eventbus.EventBus;

public class ScanTaskBase implements Runnable {

    public enum TaskState {
        BEGIN, RUNNING, COMPLETE, ERROR, CANCEL
    }

    protected void postEvent(ScanEvent event)
    {
        EventBus.getDefault().post(event);
    }
    @Override
    public void run()
    {
    }
    private TaskState state = TaskState.RUNNING;
}
