/*
 * Runnable that moves one action-completion request onto a worker thread: completeActionAsync
 * starts it, and run passes the stored name, value and send flag to EngageClient.completeAction.
 */
package com.drarelin.ngage;

final class CompleteActionTask implements Runnable {
    
    final EngageClient client;
    private final String actionName;
    private final long value;
    private final boolean withValue;
    
    CompleteActionTask(EngageClient client, String actionName, long value, boolean withValue) {
        this.client = client;
        this.actionName = actionName;
        this.value = value;
        this.withValue = withValue;
    }
    
    @Override
    public final void run() {
        client.completeAction(this.actionName, this.value, this.withValue);
    }
}
