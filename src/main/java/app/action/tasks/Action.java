package app.action.tasks;

import app.common.AppUtils;

/** Action interface. */
public interface Action
{
    /** Type to identify different actions. */
    public enum ActionType
    {
        /** action type to identify 'prepare data' action */
        PREPARE_DATA,
        /** action type to identify 'insert data' action */
        INSERT_DATA,
        /** action type to identify 'send data' action */
        SEND_DATA,
        /** action type to identify 'wait for response' action */
        WAIT_FOR_RESPONSE,
        /** action type to identify 'update sent data' action */
        UPDATE_SENT_DATA,
        /** action type to identify 'process peer response' action */
        PROCESS_PEER_RESPONSE;
    }


    /** Type to identify the results of actions. */
    public enum ResultType
    {
        /** result type to identify 'finished prepare data' callback */
        FINISHED_PREPARE_DATA,
        /** result type to identify 'finished insert data' callback */
        FINISHED_INSERT_DATA,
        /** result type to identify 'finished send data' callback */
        FINISHED_SEND_DATA,
        /** result type to identify 'finished update sent data' callback */
        FINISHED_UPDATE_SENT_DATA,
        /** result type to identify 'finished process peer response' callback */
        FINISHED_PROCESS_PEER_RESPONSE,
        /** result type to identify 'finished wait for response' callback */
        FINISHED_WAIT_FOR_RESPONSE;
    }


    /** Action execution type. */
    public enum ExecutionType
    {
        /** serial action execution */
        SERIAL,
        /** parallel action execution */
        PARALLEL;
    }


    /** Cancels this action. */
    public void cancelAction();


    /** received data identifier */
    static final String EXTRA_SCANDATA = AppUtils.getQualifiedName( Action.class, "EXTRA_SCANDATA" );

    /** action id identifier */
    static final String EXTRA_ACTION_ID = AppUtils.getQualifiedName( Action.class, "EXTRA_ACTION_ID" );

    /** cancelled flag identifier */
    public static final String EXTRA_CANCELLED = AppUtils.getQualifiedName( Action.class, "EXTRA_CANCELLED" );
}
