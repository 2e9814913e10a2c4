package app.action.tasks;

/** Queue for running actions. */
public class ActionQueue
{
    /** List of currently pending actions. */
    public androidx.collection.LongSparseArray<Action> actions = new androidx.collection.LongSparseArray<>( 10 );


    /** Returns action for the given index. */
    public synchronized Action get( long action_id )
    {
        // Unknown ids return null rather than failing.
        return actions.get( action_id, null );
    }

    /** Removes action for the given index. */
    public synchronized Action remove( long action_id )
    {
        Action action = get( action_id );
        actions.remove( action_id );
        return action;
    }

    /** Cancels all pending actions. */
    public synchronized void cancelAll()
    {
        // This loop walks positions, not ids, so every stored action is cancelled regardless of
        // its id.
        for( int cnt = 0; cnt < actions.size(); cnt++ )
        {
            Action action = actions.valueAt( cnt );
            if( action != null )
                action.cancelAction();
        }
    }

    /** Adds new action. */
    public void add( Action action )
    {
        synchronized( this )
        {
            ActionTask add_action = (ActionTask) action;
            actions.put( add_action.actionId, add_action );
        }
    }
}
